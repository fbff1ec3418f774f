package com.gibb.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.gibb.App;

import org.json.JSONObject;

/**
 * Data shared by the UI pages, kept in SharedPreferences.
 */
public class UiDataStore {
    private static final UiDataStore instance = new UiDataStore();

    private JSONObject data;

    public static UiDataStore getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("ui_data", Context.MODE_PRIVATE);
    }

    public synchronized JSONObject getData() {
        if (data == null) {
            try {
                data = new JSONObject(prefs().getString("data", "{}"));
            } catch (Exception e) {
                data = new JSONObject();
            }
        }
        return data;
    }

    public synchronized void commit() {
        prefs().edit().putString("data", getData().toString()).apply();
    }

    public synchronized void clear() {
        data = new JSONObject();
        commit();
    }
}

package com.gibb.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.gibb.App;

/**
 * Values kept by key in SharedPreferences; handed to scripts as storageWrapper.
 */
public class KeyValueStore {
    private static final KeyValueStore instance = new KeyValueStore();

    public static KeyValueStore getInstance() {
        return instance;
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = App.getContext().getSharedPreferences("key_value_store", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}

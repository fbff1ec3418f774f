package com.gibb.abtest.js.ui;

import android.app.Activity;
import android.os.Handler;

import com.gibb.ui.UIEngine;
import com.gibb.ui.UiDataStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handed to UI scripts as uiWrapper: the activity they build for and its view engines.
 */
public class UIFunc {

    /** Told when a UI script adds a page. */
    public interface AddFragmentCallback {
    }

    private final Handler handler;
    private final List<UIEngine> uiEngines = new CopyOnWriteArrayList<>();
    private Activity activity;
    private AddFragmentCallback addFragmentCallback;

    public UIFunc(Handler handler) {
        this.handler = handler;
    }

    public List<UIEngine> getUiEngines() {
        return uiEngines;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void cleanAll() {
        uiEngines.clear();
    }

    public void clearAllShareData() {
        UiDataStore.getInstance().clear();
    }

    public void setAddFragmentCallback(AddFragmentCallback callback) {
        this.addFragmentCallback = callback;
    }
}

package com.gibb.ui;

import android.view.View;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The views of one UI page.
 */
public class UIEngine {
    private final View root;

    public UIEngine(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    /** Shows each value on the text view under root whose tag is its key. */
    public void applyData(JSONObject data, View root) {
        if (data == null || root == null) {
            return;
        }
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            View view = root.findViewWithTag(key);
            if (view instanceof TextView) {
                ((TextView) view).setText(data.optString(key));
            }
        }
    }
}

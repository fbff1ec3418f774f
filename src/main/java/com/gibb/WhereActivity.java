package com.gibb;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.bridge.handler.AppConfig;
import app.bridge.handler.Logger;
import app.bridge.handler.ScriptControlWindow;
import app.bridge.handler.ScriptRepository;
import app.bridge.handler.ServerStatusThread;
import app.bridge.handler.UiScriptManager;

import com.gibb.abtest.js.ui.UIFunc;

/**
 * The start: makes the floating control window once and shows it again each time the app is
 * opened, starts the server status thread once and runs the package's UI scripts for this activity.
 */
public class WhereActivity extends Activity {
    private static ScriptControlWindow controlWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (controlWindow == null) {
            controlWindow = new ScriptControlWindow();
            showControlWindow(controlWindow);
            ServerStatusThread statusThread = new ServerStatusThread();
            statusThread.setEnabled(AppConfig.getInstance().isServerMode() || AppConfig.getInstance().isLocalMode());
            statusThread.start();
        } else {
            AppConfig.getInstance().setWindowVisible(true);
        }
        if (ScriptRepository.getInstance(this).isUiEnabled()) {
            UiScriptManager.getInstance().resetForActivity(this);
            UiScriptManager.getInstance().setFragmentCallback(new UIFunc.AddFragmentCallback() {
            });
        }
    }

    private void showControlWindow(final ScriptControlWindow window) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = window.getCenterXOffset();
        params.y = window.getCenterYOffset();
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        windowManager.addView(window.getRootView(), params);
        AppConfig.getInstance().setWindowView(window.getRootView());

        window.arrowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.toggleLog();
            }
        });
        window.closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.getInstance().setWindowVisible(false);
            }
        });
        final TextView logView = (TextView) window.logView;
        Logger.getInstance().addListener((level, tag, message) ->
                App.getHandler().post(() -> logView.append(message + "\n")));
    }
}

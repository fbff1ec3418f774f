/*
 * Gives scripts and the control window one shared object for settings, toasts and the window.
 * Settings calls pass through to AppSettings. showMessage and setWindowVisible post their UI work
 * through App.getHandler() instead of running it on the caller's thread. setWindowVisible does
 * nothing until setWindowView has been called.
 */
package app.bridge.handler;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.gibb.App;

/**
 * The app's configuration as the scripts and the control window see it.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    private View windowView;

    public static AppConfig getInstance() {
        return instance;
    }

    public AppSettings getSettings() {
        return AppSettings.getInstance();
    }

    public void save() {
        getSettings().save();
    }

    public void showMessage(final String msg) {
        App.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** The root view of the control window, handed over by the start. */
    public void setWindowView(View view) {
        windowView = view;
    }

    public void setWindowVisible(final boolean visible) {
        // Copied to a local so the posted task uses the view seen now, even if setWindowView
        // changes it before the task runs.
        final View view = windowView;
        if (view == null) {
            return;
        }
        App.getHandler().post(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public String getDefaultScriptPath() {
        return ScriptRepository.defaultIecName;
    }

    /** The script signature the app expects, from the manifest's meta-data; null when unset. */
    public String getScriptSignature() {
        Bundle data = metaData();
        return data == null ? null : data.getString("script_signature");
    }

    static Bundle metaData() {
        try {
            ApplicationInfo info = App.getContext().getPackageManager()
                    .getApplicationInfo(App.getContext().getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isServerMode() {
        // The constant comes first so a null run mode gives false instead of throwing; with no
        // mode set, isServerMode and isLocalMode are both false.
        return AppSettings.MODE_SERVER.equals(getSettings().getRunMode());
    }

    public boolean isLocalMode() {
        return AppSettings.MODE_LOCAL.equals(getSettings().getRunMode());
    }

    public boolean isRetryEnabled() {
        return getSettings().isRetryEnabled();
    }
}

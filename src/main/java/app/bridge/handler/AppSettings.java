/*
 * Reads and writes the app's settings in the SharedPreferences file "app_settings", with one key
 * for each getter and setter pair. The preferences are looked up again on every call rather than
 * cached. Setters use apply, so the new value is visible in memory at once and reaches disk in the
 * background.
 */
package app.bridge.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.gibb.App;

/**
 * The app's settings, kept in SharedPreferences. No server address has a default: it is set by
 * whoever runs the app.
 */
public class AppSettings {
    public static final String MODE_SERVER = "server";
    public static final String MODE_LOCAL = "local";

    private static final AppSettings instance = new AppSettings();

    public static AppSettings getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        // Context.MODE_PRIVATE keeps the preferences file readable only by this app.
        return App.getContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /** Writes the pending changes to storage. */
    public void save() {
        prefs().edit().commit();
    }

    public String getBleDeviceName() {
        return prefs().getString("ble_device_name", null);
    }

    public void setBleDeviceName(String name) {
        prefs().edit().putString("ble_device_name", name).apply();
    }

    public String getLastError() {
        return prefs().getString("last_error", null);
    }

    public void setLastError(String error) {
        prefs().edit().putString("last_error", error).apply();
    }

    /** {@link #MODE_SERVER}, {@link #MODE_LOCAL} or null. */
    public String getRunMode() {
        return prefs().getString("run_mode", null);
    }

    public void setRunMode(String mode) {
        prefs().edit().putString("run_mode", mode).apply();
    }

    public boolean isRetryEnabled() {
        // Retry counts as on until it is explicitly set to false.
        return prefs().getBoolean("retry", true);
    }

    public void setRetryEnabled(boolean retry) {
        prefs().edit().putBoolean("retry", retry).apply();
    }

    public String getServerHost() {
        return prefs().getString("server_host", null);
    }

    public void setServerHost(String host) {
        prefs().edit().putString("server_host", host).apply();
    }

    public int getServerPort() {
        // 0 stands for no port set; getLocalPort uses the same default, so callers must treat 0 as
        // missing rather than as a usable port.
        return prefs().getInt("server_port", 0);
    }

    public void setServerPort(int port) {
        prefs().edit().putInt("server_port", port).apply();
    }

    public int getLocalPort() {
        return prefs().getInt("local_port", 0);
    }

    public void setLocalPort(int port) {
        prefs().edit().putInt("local_port", port).apply();
    }
}

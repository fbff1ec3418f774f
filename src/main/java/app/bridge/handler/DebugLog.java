/*
 * Sends debug messages to Logcat only when DebugConfig.DEBUG is on.
 */
package app.bridge.handler;

import android.util.Log;

public final class DebugLog {

    private DebugLog() {
    }

    public static void log(String tag, String msg) {
        if (DebugConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }
}

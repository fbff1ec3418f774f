package app.bridge.handler;

import com.gibb.App;

import org.json.JSONObject;

/**
 * Sends script messages to the control server while it is online.
 */
public final class ScriptReporter {
    /** The script last attached to the run. */
    public static ScriptRecord.Item lastItem;

    private ScriptReporter() {
    }

    public static void report(String msg) {
        ServerConnector connector = ServerConnector.getInstance(App.getContext());
        if (!connector.isOnline()) {
            return;
        }
        try {
            connector.send(new JSONObject().put("msg", msg).toString());
        } catch (Exception e) {
            DebugLog.log("ScriptReporter", "report failed: " + e);
        }
    }

    public static void reportAttach(ScriptRecord.Item item) {
        lastItem = item;
        report("attach: " + item);
    }
}

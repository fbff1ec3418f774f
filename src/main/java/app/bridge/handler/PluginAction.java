package app.bridge.handler;

import org.json.JSONObject;

/**
 * A command that gets the JSON line the server sent.
 */
public class PluginAction extends BaseAction {
    protected final JSONObject object;

    public PluginAction(JSONObject object) {
        this.object = object;
    }

    protected void log(String msg) {
        ScriptLogger.log("i", msg);
    }

    protected void report(String msg) {
        ScriptReporter.report(msg);
    }
}

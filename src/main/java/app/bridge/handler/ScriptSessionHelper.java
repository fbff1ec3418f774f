package app.bridge.handler;

/**
 * Clears what a script run leaves behind.
 */
public class ScriptSessionHelper {
    private static final ScriptSessionHelper instance = new ScriptSessionHelper();

    public static ScriptSessionHelper getInstance() {
        return instance;
    }

    public void reset() {
        PendingScript.path = null;
        CliOptions.cliMode = 0;
        CliOptions.cliExtra = "";
    }
}

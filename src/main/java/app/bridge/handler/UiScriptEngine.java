package app.bridge.handler;

/**
 * The engine of a package's UI scripts, run for the activity on the main thread.
 */
public class UiScriptEngine extends ScriptEngine {
}

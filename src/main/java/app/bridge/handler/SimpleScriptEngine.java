package app.bridge.handler;

/**
 * The engine of a script run started from the control window, on the run's own thread.
 */
public class SimpleScriptEngine extends ScriptEngine {
}

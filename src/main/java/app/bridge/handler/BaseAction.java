package app.bridge.handler;

/**
 * A command sent by the control server. Without its own behaviour a command is unknown.
 */
public class BaseAction {

    public void execute() {
        ScriptReporter.report("不支持的指令");
    }
}

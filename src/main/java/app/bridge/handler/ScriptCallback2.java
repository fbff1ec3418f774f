package app.bridge.handler;

/**
 * What a script thread tells its owner.
 */
public interface ScriptCallback2 {

    void onScriptStart();

    void onScriptFail(String msg);

    void onScriptEnd(String msg);
}

package com.gibb.abtest.testcase.callback;

/**
 * Start, end and failure of one script run.
 */
public interface ScriptStatusListener {
    void onScriptStartExec(String id);

    void onScriptEndExec(String id, String msg);

    void onScriptFail(String id, String msg);
}

package com.gibb.abtest.testcase.callback;

/**
 * Status of the running script and of the server link, as the control window follows them.
 */
public interface TestCaseStatusNoticeListener {
    void onScriptFail(String actionName);

    void onScriptContinue(String actionName);

    void onScriptEndExec(String actionName);

    void onScriptStartExec(String actionName);

    void onScriptPause(String actionName);

    void onServerStatusChange(boolean online);
}

package com.gibb.abtest.testcase.callback;

public interface ScriptEndCallback {
    void onScriptEnd();
}

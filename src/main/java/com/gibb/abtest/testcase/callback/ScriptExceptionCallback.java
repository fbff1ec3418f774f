package com.gibb.abtest.testcase.callback;

public interface ScriptExceptionCallback {
    void onScriptException(String stackTrace);
}

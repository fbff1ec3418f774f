package com.gibb.abtest.js.wrapper;

/**
 * Handed to scripts as pauseScriptWrapper.
 */
public class PauseScriptWrapper {
}

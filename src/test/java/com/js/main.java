/*
 * When run as a compiled script, adds "main:" to a.RUN, together with whether its scope holds
 * fileWrapper.
 */
package com.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

public class main implements Script {
    @Override
    public Object exec(Context cx, Scriptable scope) {
        a.RUN.add("main:" + scope.has("fileWrapper", scope));
        return null;
    }
}

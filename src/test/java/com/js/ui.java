/*
 * When run as a compiled script, adds "ui:" to a.RUN, together with whether its scope holds
 * uiWrapper.
 */
package com.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

public class ui implements Script {
    @Override
    public Object exec(Context cx, Scriptable scope) {
        a.RUN.add("ui:" + scope.has("uiWrapper", scope));
        return null;
    }
}

package com.js;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

/** A compiled script class as a package lists it in main.clz; records the runs of all three. */
public class a implements Script {
    public static final List<String> RUN = new CopyOnWriteArrayList<>();

    @Override
    public Object exec(Context cx, Scriptable scope) {
        RUN.add("a");
        return null;
    }
}

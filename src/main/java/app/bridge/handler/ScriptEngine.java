package app.bridge.handler;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs JavaScript with Rhino in interpreted mode. Every few instructions the script checks its
 * run state, so it can be paused and cancelled from another thread.
 */
public class ScriptEngine {

    /** Pause and cancel state of one engine, checked by the running script. */
    public static class RunState {
        private volatile boolean paused;
        private volatile boolean cancelled;
        private volatile long resumeAt;

        public synchronized boolean isScriptPause() {
            if (paused && resumeAt > 0 && System.currentTimeMillis() >= resumeAt) {
                paused = false;
            }
            return paused;
        }

        synchronized void setPause(boolean pause, int millis) {
            paused = pause;
            resumeAt = pause && millis > 0 ? System.currentTimeMillis() + millis : 0;
            notifyAll();
        }

        synchronized void cancel() {
            cancelled = true;
            paused = false;
            notifyAll();
        }

        /** Holds the calling script while paused; ends it once cancelled. */
        synchronized void check() {
            while (!cancelled && isScriptPause()) {
                try {
                    wait(resumeAt > 0 ? Math.max(1, resumeAt - System.currentTimeMillis()) : 0);
                } catch (InterruptedException e) {
                    cancelled = true;
                }
            }
            if (cancelled) {
                throw new RuntimeException(ErrorFilter.IGNORE_MESSAGE);
            }
        }
    }

    private final RunState runState = new RunState();
    private final DexLoader dexLoader = new DexLoader();
    private final ContextFactory factory = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setInstructionObserverThreshold(100);
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            runState.check();
        }
    };
    private Scriptable scope;
    private AndroidHost androidHost;
    private EcImporter ecImporter;
    private Thread contextThread;

    public void setAndroidHost(AndroidHost androidHost) {
        this.androidHost = androidHost;
    }

    public void setEcImporter(EcImporter ecImporter) {
        this.ecImporter = ecImporter;
    }

    /** Binds value to a global name of the script. */
    public void put(String name, Object value) {
        Scriptable target = getScope();
        factory.enterContext();
        try {
            ScriptableObject.putProperty(target, name, Context.javaToJS(value, target));
        } finally {
            Context.exit();
        }
    }

    /** Null drops the scope; the next use makes a fresh one. */
    public synchronized void setScope(Scriptable scope) {
        this.scope = scope;
    }

    public synchronized Scriptable getScope() {
        if (scope == null) {
            Context cx = factory.enterContext();
            try {
                scope = cx.initStandardObjects();
            } finally {
                Context.exit();
            }
        }
        return scope;
    }

    /** The Rhino context of the calling thread, entered for this engine when there is none. */
    public Context getJsContext() {
        Context cx = Context.getCurrentContext();
        if (cx == null) {
            cx = factory.enterContext();
            contextThread = Thread.currentThread();
        }
        return cx;
    }

    public Object evalScript(String name, String source) {
        Scriptable target = getScope();
        Context cx = factory.enterContext();
        try {
            return cx.evaluateString(target, source, name, 1, null);
        } finally {
            Context.exit();
        }
    }

    public RunState getRunState() {
        return runState;
    }

    /** Pauses or resumes the script; a pause with millis > 0 lifts itself after that long. */
    public void setPauseState(boolean pause, int millis) {
        runState.setPause(pause, millis);
    }

    /** Stops the script at its next instruction check, paused or not. */
    public void cancel() {
        runState.cancel();
    }

    public void close() {
        if (contextThread == Thread.currentThread() && Context.getCurrentContext() != null) {
            Context.exit();
            contextThread = null;
        }
        setScope(null);
    }

    public DexLoader getDexLoader() {
        return dexLoader;
    }
}

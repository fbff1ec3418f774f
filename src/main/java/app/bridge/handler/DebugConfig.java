package app.bridge.handler;

public final class DebugConfig {
    /** Debug output of the script runner; off in this build. */
    public static boolean DEBUG = false;

    private DebugConfig() {
    }
}

package app.bridge.handler;

public final class CrashConfig {
    /** The folder crash reports are written to; set by the application at start. */
    public static String crashDir;

    private CrashConfig() {
    }
}

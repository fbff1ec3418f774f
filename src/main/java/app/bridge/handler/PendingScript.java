package app.bridge.handler;

/**
 * A script file to run after the package's own scripts, cleared once used.
 */
public final class PendingScript {
    public static String path;

    private PendingScript() {
    }
}

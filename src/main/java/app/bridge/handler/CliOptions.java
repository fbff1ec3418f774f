package app.bridge.handler;

/**
 * Command-line options for the next engine; used once, then reset.
 */
public final class CliOptions {
    public static int cliMode;
    public static String cliExtra = "";

    private CliOptions() {
    }
}

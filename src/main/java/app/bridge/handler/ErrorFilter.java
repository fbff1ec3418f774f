package app.bridge.handler;

/**
 * Errors that only mean a script was stopped on purpose: they are neither reported nor saved.
 */
public final class ErrorFilter {
    /** The message of the error that a cancelled script stops with. */
    public static final String IGNORE_MESSAGE = "ScriptCancelledByUser";

    private ErrorFilter() {
    }

    public static boolean shouldIgnore(String text) {
        return text != null && text.contains(IGNORE_MESSAGE);
    }

    public static boolean shouldIgnore(Throwable throwable) {
        return throwable != null && shouldIgnore(CrashReports.getStackTrace(throwable));
    }
}

/*
 * Null checks and string conversions for log messages.
 */
package app.bridge.handler;

import java.util.Arrays;

final class LogUtils {

    private LogUtils() {
    }

    static void checkMessage(String message) {
        // Unlike checkNotNull, the exception message names what was null.
        if (message == null) {
            throw new NullPointerException("message == null");
        }
    }

    static String stackTraceOf(Throwable error) {
        return CrashReports.getStackTrace(error);
    }

    static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    static String stringify(Object value) {
        // Object arrays are shown with their contents, nested arrays included; anything else, null
        // too, goes through String.valueOf, which gives "null" for null.
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        return String.valueOf(value);
    }

    static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}

/*
 * Fans formatted log messages out to registered listeners through one shared instance. Each level
 * method funnels into log, which validates the message, takes any per-thread pending tag, and
 * applies String.format only when arguments are given. It then hands the result to dispatch. Both
 * steps are synchronized on the instance, and the listener list is copy-on-write, so listeners can
 * be added during delivery.
 */
package app.bridge.handler;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class LogDispatcher implements Logger {

    static final LogDispatcher INSTANCE = new LogDispatcher();

    private final List<LogListener> listeners = new CopyOnWriteArrayList<>();
    private final ThreadLocal<String> pendingTag = new ThreadLocal<>();

    /**
     * The tag is cleared after it is read, so it applies to only one message on the current
     * thread.
     */
    private String takeTag() {
        String tag = pendingTag.get();
        if (tag != null) {
            pendingTag.remove();
        }
        return tag;
    }

    private String formatMessage(String message, Object... args) {
        return (args == null || args.length == 0) ? message : String.format(message, args);
    }

    private synchronized void log(final int logLevel, final Throwable error, final String message, final Object... args) {
        LogUtils.checkMessage(message);
        String currentTag = takeTag();
        String formattedMessage = formatMessage(message, args);

        dispatch(logLevel, currentTag, formattedMessage, error);
    }

    @Override
    public void info(final String message, final Object... args) {
        log(Log.INFO, null, message, args);
    }

    @Override
    public void clearListeners() {
        listeners.clear();
    }

    /**
     * With an error, the stack trace is appended after " : ", or used alone when the message is
     * null, and an empty result is replaced by a placeholder text. Listeners filter by level and
     * tag; any exception a listener throws stops delivery to the remaining listeners and is
     * discarded.
     */
    public synchronized void dispatch(int level, String tag, String message, Throwable error) {
        String combinedMessage = message;
        if (error != null && combinedMessage != null) {
            combinedMessage += " : " + LogUtils.stackTraceOf(error);
        }
        if (error != null && combinedMessage == null) {
            combinedMessage = LogUtils.stackTraceOf(error);
        }

        boolean emptyMessage = LogUtils.isEmpty(combinedMessage);
        try {
            if (emptyMessage) {
                combinedMessage = "Empty/NULL log message";
            }
            for (LogListener listener : listeners) {
                if (listener != null && listener.isLoggable(level, tag)) {
                    listener.log(level, tag, combinedMessage);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void debug(final Object value) {
        log(Log.DEBUG, null, LogUtils.stringify(value));
    }

    @Override
    public void warn(final String message, final Object... args) {
        log(Log.WARN, null, message, args);
    }

    @Override
    public void error(final Throwable error, final String message, final Object... args) {
        log(Log.ERROR, error, message, args);
    }

    @Override
    public void addListener(final LogListener listener) {
        listeners.add(LogUtils.checkNotNull(listener));
    }
}

package app.bridge.handler;

/**
 * Receives the log messages whose level and tag it accepts.
 */
public interface LogListener {

    /** All messages, unless a listener says otherwise. */
    default boolean isLoggable(int level, String tag) {
        return true;
    }

    void log(int level, String tag, String message);
}

package app.bridge.handler;

/**
 * Receives the log messages whose level and tag it accepts.
 */
public interface LogListener {

    boolean isLoggable(int level, String tag);

    void log(int level, String tag, String message);
}

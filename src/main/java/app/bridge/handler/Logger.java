package app.bridge.handler;

/**
 * The app's log: every message goes to the listeners that want it.
 */
public interface Logger {

    static Logger getInstance() {
        return LogDispatcher.INSTANCE;
    }

    void info(String message, Object... args);

    void clearListeners();

    void debug(Object value);

    void warn(String message, Object... args);

    void error(Throwable error, String message, Object... args);

    void addListener(LogListener listener);
}

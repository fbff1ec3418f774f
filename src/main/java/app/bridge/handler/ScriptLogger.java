package app.bridge.handler;

/**
 * Script run messages by level letter: "d", "i", "w", anything else is an error.
 */
public final class ScriptLogger {

    private ScriptLogger() {
    }

    public static void log(String level, String msg) {
        Logger logger = Logger.getInstance();
        if ("d".equals(level)) {
            logger.debug(msg);
        } else if ("i".equals(level)) {
            logger.info(msg);
        } else if ("w".equals(level)) {
            logger.warn(msg);
        } else {
            logger.error(null, msg);
        }
    }
}

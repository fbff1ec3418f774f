package app.bridge.handler;

/**
 * The common base of the file APIs handed to scripts.
 */
public class BaseFileHelper {
}

package app.bridge.handler;

/**
 * Support object that FileHelper keeps; it holds no file logic of its own.
 */
public class FileHelperSupport {
}

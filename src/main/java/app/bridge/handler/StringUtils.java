package app.bridge.handler;

public final class StringUtils {

    private StringUtils() {
    }

    public static String join(String[] parts, String separator) {
        return parts == null ? "" : String.join(separator, parts);
    }
}

package app.bridge.handler;

/**
 * The code hides the values this would decode; no decoder ships, so it always throws and the
 * callers fall back to their defaults.
 */
public final class ScriptCipher {

    private ScriptCipher() {
    }

    public static String decrypt(String value) {
        throw new UnsupportedOperationException("no decoder");
    }
}

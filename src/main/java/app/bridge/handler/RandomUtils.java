package app.bridge.handler;

import java.util.concurrent.ThreadLocalRandom;

public final class RandomUtils {

    private RandomUtils() {
    }

    /** An int from a to b, both included. */
    public static int randomBetween(int a, int b) {
        return ThreadLocalRandom.current().nextInt(a, b + 1);
    }
}

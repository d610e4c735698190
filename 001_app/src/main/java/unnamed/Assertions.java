package unnamed;

import logging.Logger;

/** Reports a broken assumption without stopping the caller. */
public final class Assertions {
    private Assertions() {
    }

    public static void fail(String message) {
        Logger.warn(message);
    }
}

package com.valmeno.support.crash;

/**
 * Installs a handler for uncaught exceptions in front of the one already there, which still runs
 * after it.
 */
public final class CrashHandler {
    private CrashHandler() {
    }

    public static void install(Thread.UncaughtExceptionHandler handler) {
        var previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            handler.uncaughtException(thread, throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }
}

package unnamed;

import logging.Logger;

/**
 * Stand-in for the analytics and crash reporting service, which this build does not ship: each
 * event is logged and sent nowhere.
 */
public final class EventReporter {
    private static final EventReporter instance = new EventReporter();

    public static EventReporter getInstance() {
        return instance;
    }

    public void report(String event, String message, Throwable throwable) {
        Logger.warn("event " + event + ": " + message);
    }
}

/*
 * Keeps one process-wide flag, which callers read and set through the single Companion instance.
 */
package unnamed;

/**
 * Whether debug behaviour is on for this process.
 */
public final class DebugMode {
    public static final Companion Companion = new Companion();
    /**
     * It is volatile, so a value set on one thread is seen by reads on others.
     */
    private static volatile boolean enabled;

    private DebugMode() {
    }

    public static final class Companion {
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean value) {
            enabled = value;
        }
    }
}

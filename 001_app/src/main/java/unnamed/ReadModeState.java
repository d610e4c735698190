package unnamed;

/**
 * Whether the reader's look waits to be put back on the next page shown.
 */
public final class ReadModeState {
    private static final ReadModeState INSTANCE = new ReadModeState();
    private boolean pending;

    public static ReadModeState getInstance() {
        return INSTANCE;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }
}

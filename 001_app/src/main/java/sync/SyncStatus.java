/*
 * A process-wide singleton holding one flag; volatile makes a write on one thread visible to
 * readers on others.
 */
package sync;

/**
 * Whether the last remote config sync succeeded.
 */
public final class SyncStatus {
    private static final SyncStatus INSTANCE = new SyncStatus();
    private volatile boolean success;

    public static SyncStatus getInstance() {
        return INSTANCE;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}

package unnamed;

/**
 * Told on the main thread when a task moves from one status to another.
 */
public interface DownloadStateListener {
    void onStateChanged(DownloadTask task, int oldStatus, int newStatus);
}

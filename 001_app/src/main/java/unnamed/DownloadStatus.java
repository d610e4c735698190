package unnamed;

/**
 * A download task's status codes and the groups the screens and the notifier test for. Waiting
 * counts as running: the task holds its place until a connection is made.
 */
public final class DownloadStatus {
    public static final int NONE = 0;
    public static final int FAILED = 1;
    public static final int WAITING = 2;
    public static final int RUNNING = 4;
    public static final int PAUSED = 8;
    public static final int SUCCESSFUL = 16;
    public static final int CANCELED = 32;

    private DownloadStatus() {
    }

    public static boolean isRunning(int status) {
        return status == WAITING || status == RUNNING;
    }

    public static boolean isWaiting(int status) {
        return status == WAITING;
    }

    public static boolean isPending(int status) {
        return status == WAITING;
    }

    public static boolean isPaused(int status) {
        return status == PAUSED;
    }

    public static boolean isCompleted(int status) {
        return status == SUCCESSFUL;
    }

    public static boolean isSucceeded(int status) {
        return status == SUCCESSFUL;
    }

    public static boolean isSuccessful(int status) {
        return status == SUCCESSFUL;
    }

    public static boolean isFailed(int status) {
        return status == FAILED;
    }

    public static boolean isCanceled(int status) {
        return status == CANCELED;
    }

    public static boolean isFinished(int status) {
        return status == SUCCESSFUL || status == FAILED || status == CANCELED;
    }
}

package unnamed;

import logging.Logger;

/**
 * The step after a task ends: a failed download is written to the log with its URL and cause.
 */
public final class DownloadTaskHelper {
    private DownloadTaskHelper() {
    }

    public static void finish(DownloadTask task) {
        if (DownloadStatus.isFailed(task.getStatus())) {
            Logger.info("Failed to download: %s, reason: %s", task.getUrl(), task.getErrorReason());
        }
    }
}

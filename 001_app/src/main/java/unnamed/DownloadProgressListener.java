package unnamed;

/**
 * Told on the main thread, about twice a second, while a task receives bytes.
 */
public interface DownloadProgressListener {
    void onProgress(DownloadTask task, long downloadedBytes, long totalBytes);
}

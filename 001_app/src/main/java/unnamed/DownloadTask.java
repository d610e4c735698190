package unnamed;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

import repository.AppRepository;

import util.IntentUtils;

/**
 * One download: where it comes from, the file it goes to (the URI made for it, or the directory
 * plus name), its status and its byte counts. Stored by DownloadController.
 */
public class DownloadTask {
    private long id;
    private String url;
    private String referer;
    private String name;
    private String mimeType;
    private String directory;
    private int status;
    private long totalBytes = -1;
    private long downloadedBytes;
    private long speed;
    private long createdTime;
    private String errorReason;
    private Throwable throwable;
    private Uri uri;
    private boolean confirmed;
    private boolean mimeGuessed;
    private boolean rewritten;
    private int threadCount = 1;
    private int priority;
    private int mode;

    public long getId() {
        return id;
    }

    public long getTaskId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name the saved file got, which may differ from the one asked for.
     */
    public void setDisplayName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getFolder() {
        return directory;
    }

    public void setFolder(String folder) {
        this.directory = folder;
    }

    public String getFilePath() {
        return new File(directory, name).getPath();
    }

    /**
     * Where the bytes go: the URI made for the file (a document or a media entry), else the file
     * in the directory.
     */
    public Uri getUri() {
        if (uri != null) {
            return uri;
        }
        // A folder named relative to shared storage, such as "Download", lies there.
        var file = new File(getFilePath());
        return Uri.fromFile(file.isAbsolute() ? file : new File(Environment.getExternalStorageDirectory(), file.getPath()));
    }

    /**
     * The file as other apps and the content resolver open it: a file goes through the app's file
     * provider.
     */
    public Uri getFileUri() {
        return IntentUtils.shareable(AppRepository.getInstance().getContext(), getUri());
    }

    public String getPath() {
        return getUri().toString();
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setSavedUri(Uri uri) {
        this.uri = uri;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getSize() {
        return Math.max(totalBytes, downloadedBytes);
    }

    public long getFileSize() {
        return getSize();
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    /**
     * Seconds since the epoch.
     */
    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    /**
     * Why the task failed, shown on its row.
     */
    public String getDetail() {
        return errorReason;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setMimeGuessed(boolean mimeGuessed) {
        this.mimeGuessed = mimeGuessed;
    }

    public void setRewritten(boolean rewritten) {
        this.rewritten = rewritten;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}

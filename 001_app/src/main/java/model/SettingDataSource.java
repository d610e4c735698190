package model;

import android.net.Uri;

/**
 * A saved offline page or PDF: its URI (which is also its id), title, mime type, size in bytes and
 * date in milliseconds.
 */
public class SettingDataSource {
    private final Uri uri;
    private String title;
    private String mimeType;
    private long size;
    private long date;

    public SettingDataSource(Uri uri) {
        this.uri = uri;
    }

    public Object getId() {
        return uri;
    }

    public Uri getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}

package model;

import history.FileRecord;

import java.util.Locale;

import mark.via.R;

/**
 * A filter subscription: the list's URL, its title, the file its rules are downloaded to, whether
 * it is used, and (as page count and time) its rule count and last update. Two entries are the same
 * subscription when their URLs match.
 */
public class Setting extends FileRecord {
    private String file;
    private boolean checked;

    public Setting() {
    }

    public Setting(Setting other) {
        setUrl(other.getUrl());
        setTitle(other.getTitle());
        setPageCount(other.getPageCount());
        setLastViewedTime(other.getLastViewedTime());
        file = other.file;
        checked = other.checked;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** The row's image shows whether the subscription is used. */
    @Override
    public Object getThumbnail() {
        return checked ? R.drawable.filter_checked : R.drawable.filter_unchecked;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Setting && getUrl() != null && getUrl().equalsIgnoreCase(((Setting) o).getUrl());
    }

    @Override
    public int hashCode() {
        return getUrl() == null ? 0 : getUrl().toLowerCase(Locale.ROOT).hashCode();
    }
}

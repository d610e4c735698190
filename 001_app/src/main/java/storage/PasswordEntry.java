package storage;

import app.url.UrlHelper;

/**
 * A saved login: the site's title and URL (and the host it is offered on), the user name, the
 * password, a note, and when it was created and last used.
 */
public class PasswordEntry implements Cloneable {
    private String id;
    private String title = "";
    private String url = "";
    private String host = "";
    private String username = "";
    private String password = "";
    private String note = "";
    private long createTime;
    private long accessTime;

    /**
     * A copy to edit: the stored entry stays as it is until the copy is stored in its place.
     */
    public PasswordEntry copy() {
        try {
            return (PasswordEntry) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The site's title; the host when none was given.
     */
    public String getTitle() {
        return title == null || title.isEmpty() ? getGroup() : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The host the login is offered on: the one saved with it, else the URL's.
     */
    public String getHost() {
        if (host != null && !host.isEmpty()) {
            return host;
        }
        return UrlHelper.instance.getHostname(url);
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Entries are grouped under their host.
     */
    public String getGroup() {
        String value = getHost();
        return value == null ? "" : value;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }
}

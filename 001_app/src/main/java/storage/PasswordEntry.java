package storage;

/**
 * One saved login: the site it belongs to (host and the page URL it was saved from), the user
 * name and password, and when it was created and last used.
 */
public class PasswordEntry {
    private String id;
    private String host;
    private String url;
    private String username;
    private String password;
    private long createTime;
    private long accessTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Entries are grouped under their host.
     */
    public String getGroup() {
        return host == null ? "" : host;
    }

    /**
     * The site the login is for.
     */
    public String getTitle() {
        return getGroup();
    }

    public String getName() {
        return username;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

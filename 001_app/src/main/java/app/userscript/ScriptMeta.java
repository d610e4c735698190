package app.userscript;

/**
 * 脚本标签实体类(Script Meta Entity class)
 */
public class ScriptMeta {

    /**
     * sqlite中脚本的ID(Script's Id, stored in SQLite)
     */
    public int id;

    /**
     * 脚本名称(Script`s name)
     */
    public String name;

    /**
     * 脚本版本(Script`s version)
     */
    public String version;

    /**
     * 图标(Icon URI)
     */
    public String iconUrl;

    /**
     * 脚本主页(Script's homepage URL)
     */
    public String homepageUrl;

    /**
     * 获得脚本作者支持页(Script's support page URL)
     */
    public String supportUrl;

    /**
     * 脚本下载地址(Script's download URL)
     */
    public String downloadUrl;

    /**
     * 脚本最后一次更新时间(Script's last update time)
     */
    public long lastUpdatedAt;

    /**
     * 脚本安装时间(Script's installing time)
     */
    public long createdAt;

    /**
     * 脚本开关(启用/关闭)(Enable or disable script)
     */
    public boolean enabled;

    /**
     * 脚本置顶(Script's pinning state)
     */
    public boolean pinned;

    /** Get the script's created time
     *
     * @return time
     */
    public long getCreatedAt() {
        return createdAt;
    }

    /** Get the script's download url
     *
     * @return url
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /** Get homepage
     *
     * @return url
     */
    public String getHomepageUrl() {
        return homepageUrl;
    }

    /**
     * Get the script icon url
     *
     * @return url
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /** Get the script meta id
     *
     * @return id
     */
    public int getId() {
        return id;
    }

    /** Get the last updated time
     *
     * @return time
     */
    public long getLastUpdatedAt() {
        return lastUpdatedAt;
    }

    /** Get the script name
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /** Get the support page url
     *
     * @return url
     */
    public String getSupportUrl() {
        return supportUrl;
    }

    /** Get the script version
     * @return version
     */
    public String getVersion() {
        return version;
    }

    /**
     * 获取0/1状态(Get the script's enabled or disabled state)
     *
     * @return true is enabled and false while disabled
     */
    public boolean isEnabled() {
        // Stored as a plain boolean here, while ScriptPattern keeps the same state in bit 0 of its
        // flags.
        return enabled;
    }

    /**
     * Is pinned?
     *
     * @return true if pinned
     */
    public boolean isPinned() {
        return pinned;
    }

    /** Set the created time
     *
     * @param createdAt time
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /** Set the download url
     *
     * @param downloadUrl url
     */
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * 设置是否启用(Set the state on or off)
     *
     * @param enabled true if it's enabled and false if disabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 设置关于(Set the about page url)
     *
     * @param homepageUrl url
     */
    public void setHomepageUrl(String homepageUrl) {
        this.homepageUrl = homepageUrl;
    }

    /**
     * Set the script icon url
     *
     * @param iconUrl url
     */
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Any int is kept as is, including zero or negative values.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Pinning state. It is not included in toString().
     */
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /** Set the last updated time
     *
     * @param lastUpdatedAt time
     */
    public void setLastUpdatedAt(long lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
    }

    /**
     * Set the script's name
     *
     * @param name name
     */
    public void setName(String name) {
        this.name = name;
    }

    /** Set the support page url
     *
     * @param supportUrl the url
     */
    public void setSupportUrl(String supportUrl) {
        this.supportUrl = supportUrl;
    }

    @Override
    public String toString() {
        // Lists every field except pinned. Null strings print as the text null.
        return "ScriptMeta{" +
               "id=" + id +
               ", name='" + name + '\'' +
               ", version='" + version + '\'' +
               ", iconUrl='" + iconUrl + '\'' +
               ", homepageUrl='" + homepageUrl + '\'' +
               ", supportUrl='" + supportUrl + '\'' +
               ", downloadUrl='" + downloadUrl + '\'' +
               ", lastUpdatedAt=" + lastUpdatedAt +
               ", createdAt=" + createdAt +
               ", enabled=" + enabled +
               '}';
    }

    /** Set the script version
     * @param version the version
     */
    public void setVersion(String version) {
        // Kept as free text. No format is checked or compared here.
        this.version = version;
    }

    /**
     * 0, or 1 when a resource the script needs is missing (LocalScriptStore.getState).
     */
    public int state;

    public void setState(int state) {
        this.state = state;
    }

    public boolean isBroken() {
        return state != 0;
    }

}

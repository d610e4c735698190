package app.userscript;

/**
 * 脚本内容
 */
public class ScriptContent {

    /**
     * 主键(Main key)
     */
    public int id;

    /**
     * 脚本ID(Script id)
     */
    public String scriptId;

    /**
     * 脚本内容(Script content)
     */
    public String content;

    /**
     * 匹配(Matches)
     */
    public String matches;

    /**
     * 排除匹配(Exclude matches)
     */
    public String excludeMatches;

    /**
     * 包含(Includes)
     */
    public String includes;

    /**
     * 排除(Excludes)
     */
    public String excludes;

    /**
     * 运行方式(Run method)
     */
    public int runAt = 4;

    /**
     * 依赖(Requires)
     */
    public String requires;

    /**
     * 来源(Source)
     */
    public String source;

    /**
     * 资源
     */
    public String resources;

    /**
     * 状态(State)
     */
    public int state;

    /**
     * 标志(Flags)
     */
    public int flags;

    /**
     * Enabled?
     */
    public boolean enabled;

    /**
     * Set run at
     *
     * @param runAt run at
     */
    public void setRunAt(int runAt) {
        // runAt starts at 4 until this is called. ScriptPattern.fromContent falls back to this
        // value when the source rules are missing or give 0.
        this.runAt = runAt;
    }

    /**
     * Set  script id
     *
     * @param scriptId script id
     */
    public void setScriptId(String scriptId) {
        this.scriptId = scriptId;
    }

    /**
     * Set source
     *
     * @param source source
     */
    public void setSource(String source) {
        // ScriptPattern.fromContent parses this as JSON match rules. A null, empty or unparsable
        // value yields no rules.
        this.source = source;
    }

    /**
     * Add bits to the state
     *
     * @param flags bits to add
     */
    public void addFlags(int flags) {
        // ORs the bits into state, not into the flags field. Bits already set stay set, so this
        // call can never clear one.
        state |= flags;
    }

    /**
     * Get the script content
     *
     * @return script content
     */
    public String getContent() {
        // May be null. ScriptPattern.fromContent substitutes an empty string.
        return content;
    }

    /**
     * Get the exclude matches
     *
     * @return exclude matches
     */
    public String getExcludeMatches() {
        // ScriptPattern.fromContent merges this with getExcludes() through
        // ScriptListUtils.mergeLists.
        return excludeMatches;
    }

    /**
     * Get the excludes
     *
     * @return excludes
     */
    public String getExcludes() {
        return excludes;
    }

    /**
     * Get the flags
     *
     * @return flags
     */
    public int getFlags() {
        // ScriptPattern.fromContent passes this to its setRunAt, which stores it above the
        // pattern's lowest four bits.
        return flags;
    }

    /**
     * ScriptPattern.fromContent copies this value into the pattern's grant.
     */
    public int getState() {
        return state;
    }

    /**
     * Get the internal id
     *
     * @return internal id
     */
    public int getId() {
        return id;
    }

    /**
     * Get the includes
     *
     * @return includes
     */
    public String getIncludes() {
        return includes;
    }

    /**
     * Get matches
     *
     * @return matches
     */
    public String getMatches() {
        return matches;
    }

    /**
     * Get the requires
     *
     * @return requires
     */
    public String getRequires() {
        // Parsed as a list by ScriptListUtils.parseList. A null or empty result leaves the
        // pattern's requires null.
        return requires;
    }

    /**
     * Get the resources
     *
     * @return resources
     */
    public String getResources() {
        // Parsed as a key/value map by ScriptListUtils.parseMap. Each entry becomes one
        // two-element row in the pattern.
        return resources;
    }

    /** Get the run at
     * @return run at
     */
    public int getRunAt() {
        return runAt;
    }

    /**
     * Get the script id
     * @return the script id
     */
    public String getScriptId() {
        return scriptId;
    }

    /**
     * Get the source
     * @return the source
     */
    public String getSource() {
        return source;
    }

    /**
     * Get the enabled
     * @return enabled?
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set the content
     * @param content the content
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Set the enabled
     * @param enabled enabled?
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Set the exclude matches
     * @param excludeMatches the exclude matches
     */
    public void setExcludeMatches(String excludeMatches) {
        this.excludeMatches = excludeMatches;
    }

    /**
     * Set the excludes
     * @param excludes the excludes
     */
    public void setExcludes(String excludes) {
        this.excludes = excludes;
    }

    /**
     * Set the flags
     * @param flags the flags
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Set the internal id
     * @param id the internal id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Set the state
     * @param state the state
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Set the includes
     * @param includes the includes
     */
    public void setIncludes(String includes) {
        this.includes = includes;
    }

    /**
     * Set the matches
     * @param matches the matches
     */
    public void setMatches(String matches) {
        this.matches = matches;
    }

    /**
     * Set the requires
     * @param requires the requires
     */
    public void setRequires(String requires) {
        this.requires = requires;
    }

    /**
     * Set the resources
     * @param resources the resources
     */
    public void setResources(String resources) {
        this.resources = resources;
    }

    @Override
    public String toString() {
        // Prints the content length instead of the script body. A length of -1 marks null content,
        // so it differs from an empty script, which gives 0.
        return "ScriptContent{" +
               "id=" + id +
               ", scriptId='" + scriptId + '\'' +
               ", contentLength='" + (content == null ? -1 : content.length()) + '\'' +
               ", matches='" + matches + '\'' +
               ", excludeMatches='" + excludeMatches + '\'' +
               ", includes='" + includes + '\'' +
               ", excludes='" + excludes + '\'' +
               ", runAt=" + runAt +
               ", requires='" + requires + '\'' +
               ", resources='" + resources + '\'' +
               ", flags=" + flags +
               ", enabled=" + enabled +
               '}';
    }

}

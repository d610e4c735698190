package app.userscript;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import util.ScriptListUtils;
import util.UrlMatcher;

/**
 * Script pattern
 */
public class ScriptPattern {

    /**
     * Id
     */
    public int id;

    /**
     * Script id
     */
    public String scriptId;

    /**
     * Included urls
     */
    public String[] includes;

    /**
     * Excluded urls
     */
    public String[] excludes;

    /**
     * Requires
     */
    public String[] requires;

    /**
     * Resources
     */
    public String[][] resources;

    /**
     * Content
     */
    public String content;

    /**
     * Flags
     */
    public int flags;

    /**
     * Grant
     */
    public int grant;

    /**
     * Create a script pattern with script content
     *
     * @param content script content
     * @return a script pattern
     */
    public static ScriptPattern fromContent(ScriptContent content) {
        // Null content gives a null pattern rather than an empty one.
        if (content == null)
            return null;

        ScriptPattern sp = new ScriptPattern();

        // Get the pattern
        ScriptMatchRules sm = ScriptMatchRules.fromJson(content.getSource());

        // Set up attributes
        sp.setId(content.getId());
        // sm is null when the source is null, empty or not a JSON object. In that case only the
        // content's own lists are used.
        sp.setScriptId(content.getScriptId());
        sp.setEnabled(content.isEnabled());

        // Check the parameters
        sp.setType((sm == null || sm.getRunAt() == 0) ? content.getRunAt() : sm.getRunAt());
        // The type set above comes from the rules' runAt. It falls back to the content's runAt
        // when the rules are missing or give 0. grant takes the content's state, and the content's
        // flags go to setRunAt.
        sp.setGrant(content.getState());
        // setEnabled, setType and setRunAt write disjoint bits (bit 0, bits 1-3, bit 4 and up), so
        // their order does not matter.
        sp.setRunAt(content.getFlags());

        // Rule-derived lists are gathered first, so the content's lists are filtered against them.
        List<String> excludes = new ArrayList<>();
        List<String> includes = new ArrayList<>();

        if (sm != null) {
            // Entries from the rules are added unfiltered. A pattern listed by the rules as both
            // match and exclude ends up in both lists.
            excludes.addAll(ScriptListUtils.mergeLists(sm.getExcludeMatches(), sm.getExcludes()));
            includes.addAll(ScriptListUtils.mergeLists(sm.getMatches(), sm.getIncludes()));
        }

        // A content exclude is dropped only if the exact string is already an include from the
        // rules.
        List<String> exList = ScriptListUtils.mergeLists(content.getExcludeMatches(), content.getExcludes());
        if (!exList.isEmpty()) {
            if (includes.isEmpty()) {
                // If there's no includes, just comes with excludes.
                excludes.addAll(exList);
            } else {
                // Add excluded urls
                for (String s : exList)
                    if (!includes.contains(s)) excludes.add(s);
            }
        }

        // Add includes urls
        List<String> inList = ScriptListUtils.mergeLists(content.getMatches(), content.getIncludes());
        // Content includes are checked against excludes that already hold the content's excludes.
        // A pattern in both content lists therefore ends up excluded only. Duplicates across
        // sources are not removed.
        if (!inList.isEmpty()) {
            // If there's no excludes, just take all includes
            if (excludes.isEmpty()) {
                includes.addAll(inList);
            } else {
                // Add includes urls
                for (String s : inList)
                    if (!excludes.contains(s)) includes.add(s);
            }
        }

        // Empty lists become null. With null includes, matchesUrl matches nothing.
        sp.setIncludes(includes.isEmpty() ? null : includes.toArray(new String[0]));
        sp.setExcludes(excludes.isEmpty() ? null : excludes.toArray(new String[0]));

        // Add requires
        List<String> reqList = ScriptListUtils.parseList(content.getRequires());
        sp.setRequires((reqList == null || reqList.isEmpty()) ? null : reqList.toArray(new String[0]));

        // Get resources
        Map<String, String> resMap = ScriptListUtils.parseMap(content.getResources());
        if (resMap != null && !resMap.isEmpty()) {
            // Each row holds [key, value]. The row order follows the map's iteration order.
            String[][] res = new String[resMap.size()][2];
            int index = 0;
            for (Map.Entry<String, String> entry : resMap.entrySet()) {
                res[index][0] = entry.getKey();
                res[index][1] = entry.getValue();
                index++;
            }

            sp.setResources(res);
        }

        // Add content
        sp.setContent(content.getContent() == null ? "" : content.getContent());
        return sp;
    }

    /**
     * Get content
     *
     * @return content
     */
    public String getContent() {
        return content;
    }

    /**
     * Get run at, kept in the flags above the lowest four bits
     *
     * @return run at
     */
    public int getRunAt(){
        // Arithmetic shift, so a negative runAt reads back negative. For example, flags 0x35 gives
        // 3.
        return flags>>4;
    }

    /**
     * Get grant
     *
     * @return grant
     */
    public int getGrant() {
        return grant;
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
     * Get the requires
     *
     * @return requires
     */
    public String[] getRequires() {
        return requires;
    }

    /**
     * Get the resources
     *
     * @return resources
     */
    public String[][] getResources() {
        return resources;
    }

    /**
     * Get the type
     *
     * @return type
     */
    public int getType() {
        // Bits 1-3. For example, flags 0x35 gives (0x35 >> 1) & 7 = 2.
        return (flags >> 1) & 7;
    }

    /**
     * Get script id
     *
     * @return script id
     */
    public String getScriptId() {
        return scriptId;
    }

    /**
     * On or off?
     *
     * @return on or off
     */
    public boolean isEnabled() {
        // Bit 0 holds the enabled state. The other bits do not affect it.
        return (flags & 1) == 1;
    }

    /**
     * Set the content
     *
     * @param content content
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Set enabled or not
     *
     * @param enabled on or off
     */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            flags = flags | 0x1;
        } else {
            flags = flags & ~0x1;
        }
    }

    /**
     * Exclude urls
     *
     * @param excludes urls
     */
    public void setExcludes(String[] excludes) {
        this.excludes = excludes;
    }

    /**
     * Set run at, kept in the flags above the lowest four bits
     *
     * @param runAt run at
     */
    public void setRunAt(int runAt){
        // The low four bits (enabled and type) are kept. For example, runAt 3 with flags 0x05
        // gives 0x35. Values above 2^27 lose their high bits in the shift.
        flags = (runAt<<4)| (flags&0xF);
    }

    /**
     * Set the grant
     *
     * @param grant grant
     */
    public void setGrant(int grant) {
        this.grant = grant;
    }

    /**
     * Set the id
     *
     * @param id id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Set the includes
     *
     * @param includes includes
     */
    public void setIncludes(String[] includes) {
        this.includes = includes;
    }

    /**
     * Set the requires
     *
     * @param requires requires
     */
    public void setRequires(String[] requires) {
        this.requires = requires;
    }

    /**
     * Set the resources
     *
     * @param resources resources
     */
    public void setResources(String[][] resources) {
        this.resources = resources;
    }

    /**
     * Set the value
     *
     * @param type type
     */
    public void setType(int type) {
        // Only the low three bits of type are kept, so type 9 is stored as 1. Bit 0 and the runAt
        // bits are preserved.
        this.flags = (((flags&~0xE) | ((type & 7) << 1)));
    }

    @Override
    public String toString() {
        return "ScriptPattern{" +
               "id=" + id +
               ", scriptId='" + scriptId + '\'' +
               ", includes=" + Arrays.toString(includes) +
               ", excludes=" + Arrays.toString(excludes) +
               ", requires=" + Arrays.toString(requires) +
               ", resources=" + Arrays.toString(resources) +
               ", content='" + content + '\'' +
               ", flags=" + flags +
               ", grant=" + grant +
               '}';
    }

    /**
     * Set script id
     *
     * @param scriptId id
     */
    public void setScriptId(String scriptId) {
        this.scriptId = scriptId;
    }

    /**
     * 检查给出的url是否匹配(Check there is any match rule match the url or not.)
     *
     * @param url pending url
     * @return true while the url matched and return false if it doesn't match.
     * Return false if includes is null or empty.
     */
    public boolean matchesUrl(String url) {
        // Without includes nothing matches, even when there are no excludes.
        if (url == null || url.isEmpty() || includes == null || includes.length == 0)
            return false;

        // Excludes are checked first, so an exclusion wins over any matching include.
        if (excludes != null) {
            for (String exclude : excludes)
                if (UrlMatcher.matches(exclude, url)) return false;
        }

        if (includes != null) {
            for (String include : includes)
                if (UrlMatcher.matches(include, url)) return true;
        }

        return false;
    }

}

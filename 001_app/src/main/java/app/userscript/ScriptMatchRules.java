package app.userscript;

import org.json.JSONException;
import org.json.JSONObject;
import logging.Logger;

/**
 * 脚本匹配条件(Script Match Rules Class)
 */
public class ScriptMatchRules {

    /**
     * Log tag for parse and serialization errors.
     */
    public static final String TAG = "e";

    /**
     * At what time that the script should be executed
     */
    public int runAt;

    /**
     * Match rules
     */
    public String matches;

    /**
     * Exclude rules
     */
    public String excludeMatches;

    /**
     * Includes
     */
    public String includes;

    /**
     * Excludes
     */
    public String excludes;

    /**
     * Convert JSON string to ScriptMatchRules
     *
     * @param json the json string
     * @return the match rules, or null
     */
    public static ScriptMatchRules fromJson(String json) {
        // Null or empty input returns null without logging.
        if (json == null || json.isEmpty()) return null;

        try {
            // Text that is not a JSON object throws here. The error is logged and null is
            // returned.
            JSONObject jo = new JSONObject(json);
            ScriptMatchRules sm = new ScriptMatchRules();
            // A missing runAt reads as 0, which ScriptPattern.fromContent treats as "use the
            // content's runAt".
            sm.setRunAt(jo.optInt("runAt", 0));
            // optString returns an empty string for missing keys, so parsed rule strings are never
            // null.
            sm.setMatches(jo.optString("matches"));
            sm.setExcludeMatches(jo.optString("excludeMatches"));
            sm.setIncludes(jo.optString("includes"));
            sm.setExcludes(jo.optString("excludes"));
            return sm;
        } catch (Exception e) {
            Logger.error(e);
        }

        return null;
    }

    /**
     * Parse a match rule to JSON
     *
     * @param pattern match rule
     * @return match rule JSON string
     */
    public static String toJson(ScriptMatchRules pattern) {
        // Empty strings count as present here. Rules read by fromJson from "{}" still serialize to
        // a non-null string.
        if (pattern == null ||
            (pattern.runAt == 0 && pattern.matches == null && pattern.excludeMatches == null && pattern.includes == null && pattern.excludes == null)) {
            return null;
        }

        try {
            JSONObject jo = new JSONObject();
            // runAt is omitted when 0. Reading the result back gives 0 again.
            if (pattern.getRunAt() != 0) {
                jo.put("runAt", pattern.getRunAt());
            }

            // org.json drops a key whose value is null. After a round trip through fromJson, a
            // null field comes back as an empty string.
            jo.put("matches", pattern.getMatches());
            jo.put("excludeMatches", pattern.getExcludeMatches());
            jo.put("includes", pattern.getIncludes());
            jo.put("excludes", pattern.getExcludes());
            return jo.toString();
        } catch (JSONException e) {
            Logger.error(e);
        }

        return null;
    }

    /**
     * Get the exclude matches
     *
     * @return exclude matches
     */
    public String getExcludeMatches() {
        return excludeMatches;
    }

    /**
     * Get excludes
     *
     * @return excludes
     */
    public String getExcludes() {
        return excludes;
    }

    /**
     * Get includes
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
     * Get the run at
     * @return run at
     */
    public int getRunAt() {
        return runAt;
    }

    /**
     * Set exclude matches
     *
     * @param excludeMatches exclude matches
     */
    public void setExcludeMatches(String excludeMatches) {
        this.excludeMatches = excludeMatches;
    }

    /**
     * Set excludes
     *
     * @param excludes excludes
     */
    public void setExcludes(String excludes) {
        this.excludes = excludes;
    }

    /**
     * Set includes
     *
     * @param includes includes
     */
    public void setIncludes(String includes) {
        this.includes = includes;
    }

    /**
     * Set matches
     *
     * @param matches matches
     */
    public void setMatches(String matches) {
        this.matches = matches;
    }

    /**
     * Set the runAt
     * @param runAt the runAt
     */
    public void setRunAt(int runAt) {
        this.runAt = runAt;
    }

}

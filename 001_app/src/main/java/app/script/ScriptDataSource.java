/*
 * Declares storage for user scripts keyed by an int scriptDbId, for script values keyed by a
 * script uuid and a name, and for resources keyed by their url. Implementations decide how these
 * are stored.
 */
package app.script;

import java.util.List;
import java.util.Set;

import app.userscript.ContentRule;
import app.userscript.ScriptContent;
import app.userscript.ScriptMatchRules;
import app.userscript.ScriptMeta;

/**
 * Where user scripts, their values (GM variables), user rule overrides and downloaded resources
 * are kept.
 */
public interface ScriptDataSource {
    int addScript(ContentRule contentRule);

    boolean updateScript(int scriptDbId, ContentRule contentRule);

    boolean deleteScript(int scriptDbId);

    ScriptContent getScript(int scriptDbId);

    /**
     * This returns a raw List with no declared element type, so callers must cast its elements;
     * getAllScriptInfos below does the same.
     */
    List getAllScripts();

    List getAllScriptInfos();

    ScriptMeta getScriptInfo(int scriptDbId);

    /**
     * This looks up by uuid together with download url, whereas findScriptInfoByScriptId takes the
     * uuid alone.
     */
    ScriptMeta findScriptInfo(String scriptUuid, String downloadUrl);

    ScriptMeta findScriptInfoByScriptId(String scriptUuid);

    String getScriptContent(int scriptDbId);

    ScriptMatchRules getScriptRules(int scriptDbId);

    boolean setScriptEnabled(int scriptDbId, boolean enabled);

    boolean updateUserOverrides(int scriptDbId, ScriptMatchRules overrides);

    ScriptMatchRules getUserOverrides(int scriptDbId);

    void setVariable(String scriptUuid, String name, String value);

    String getVariable(String scriptUuid, String name);

    String[] getVariableNames(String scriptUuid);

    boolean deleteVariable(String scriptUuid, String name);

    boolean deleteVariables(String scriptUuid);

    /**
     * This takes a raw Set whose elements are the resource urls, typed only by the parameter name.
     */
    boolean removeStaleResources(Set resourceUrls);

    byte[] getResourceBytes(String url);

    String getResourceText(String url);

    String getResourcePath(String url);

    boolean ensureResource(String url);
}

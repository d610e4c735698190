package app.userscript;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A user script parsed from its text: the header block between "// ==UserScript==" and
 * "// ==/UserScript==" gives the metadata (ScriptMeta) and the stored row (ScriptContent).
 * Rule lists are kept one entry a line.
 */
public class ContentRule {
    /**
     * Flag bit set by @noframes.
     */
    public static final int FLAG_NOFRAMES = 2;
    private static final Pattern LINE = Pattern.compile("^//\\s*@(\\S+)(?:\\s+(.*))?$");

    private final ScriptMeta meta = new ScriptMeta();
    private final ScriptContent scriptContent = new ScriptContent();

    /**
     * Null when the text has no header or the header has no @name.
     */
    public static ContentRule create(String content, String downloadUrl) {
        int start = content == null ? -1 : content.indexOf("// ==UserScript==");
        int end = start < 0 ? -1 : content.indexOf("// ==/UserScript==", start);
        if (end < 0) {
            return null;
        }
        ContentRule rule = new ContentRule();
        ScriptMeta meta = rule.meta;
        ScriptContent sc = rule.scriptContent;
        String namespace = "";
        List<String> matches = new ArrayList<>(), excludeMatches = new ArrayList<>(), includes = new ArrayList<>(),
                excludes = new ArrayList<>(), requires = new ArrayList<>(), resources = new ArrayList<>();
        for (String line : content.substring(start, end).split("\n")) {
            Matcher m = LINE.matcher(line.trim());
            if (!m.find()) {
                continue;
            }
            String value = m.group(2) == null ? "" : m.group(2).trim();
            switch (m.group(1)) {
                case "name": if (meta.getName() == null) meta.setName(value); break;
                case "namespace": namespace = value; break;
                case "version": meta.setVersion(value); break;
                case "icon": case "iconURL": meta.setIconUrl(value); break;
                case "homepage": case "homepageURL": case "website": meta.setHomepageUrl(value); break;
                case "supportURL": meta.setSupportUrl(value); break;
                case "downloadURL": if (downloadUrl == null) downloadUrl = value; break;
                case "match": matches.add(value); break;
                case "exclude-match": excludeMatches.add(value); break;
                case "include": includes.add(value); break;
                case "exclude": excludes.add(value); break;
                case "require": requires.add(value); break;
                case "resource": resources.add(value); break;
                case "noframes": sc.setFlags(sc.getFlags() | FLAG_NOFRAMES); break;
                case "run-at":
                    sc.setRunAt("document-start".equals(value) ? 1 : "document-end".equals(value) ? 2 : 4);
                    break;
                default:
            }
        }
        if (meta.getName() == null || meta.getName().isEmpty()) {
            return null;
        }
        long now = System.currentTimeMillis();
        meta.setDownloadUrl(downloadUrl);
        meta.setCreatedAt(now);
        meta.setLastUpdatedAt(now);
        sc.setScriptId(namespace + ":" + meta.getName());
        sc.setContent(content);
        sc.setMatches(join(matches));
        sc.setExcludeMatches(join(excludeMatches));
        sc.setIncludes(join(includes));
        sc.setExcludes(join(excludes));
        sc.setRequires(join(requires));
        sc.setResources(join(resources));
        rule.setEnabled(true);
        return rule;
    }

    private static String join(List<String> list) {
        return list.isEmpty() ? null : String.join("\n", list);
    }

    public ScriptMeta getMeta() {
        return meta;
    }

    public ScriptContent getScriptContent() {
        return scriptContent;
    }

    public String getScriptId() {
        return scriptContent.getScriptId();
    }

    public void setId(int id) {
        meta.setId(id);
        scriptContent.setId(id);
    }

    public void setEnabled(boolean enabled) {
        meta.setEnabled(enabled);
        scriptContent.setEnabled(enabled);
    }

    @Override
    public String toString() {
        return "ContentRule{" + meta + ", " + scriptContent + '}';
    }
}

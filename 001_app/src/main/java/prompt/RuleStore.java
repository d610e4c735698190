/*
 * Keeps prompt rules as one JSON array in a file, rereading the whole file on each call and
 * rewriting it whole on each change. list parses every object into a PromptRule and records in
 * readFailed whether reading or parsing threw. insert and update call list first and return false
 * when it failed, so a list cut short by an error is never written back. Public methods are
 * synchronized on the store, so one read-modify-write cannot interleave with another on the same
 * instance.
 */
package prompt;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

/** The prompt rules, kept in one JSON file. */
public class RuleStore {
    private final File file;
    private boolean readFailed;

    public RuleStore(File file) {
        this.file = file;
    }

    public synchronized List<PromptRule> list() {
        List<PromptRule> rules = new ArrayList<>();
        readFailed = false;
        try {
            // A missing file gives an empty list with readFailed false, so the first insert
            // creates the file.
            if (!file.exists()) return rules;
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // A missing name or content reads as empty text and a missing type as 0. A missing
                // id throws JSONException, which stops the loop and keeps the rules parsed so far.
                PromptRule rule = new PromptRule(o.optString("name"), o.optString("content"), o.optInt("type"));
                rule.setId(o.getString("id"));
                List<String> compiled = new ArrayList<>();
                JSONArray parts = o.optJSONArray("compiled");
                for (int j = 0; parts != null && j < parts.length(); j++) compiled.add(parts.getString(j));
                rule.setCompiled(compiled);
                rule.setDescription(o.optString("description"));
                rule.setCreateTime(o.optLong("createTime"));
                rule.setUpdateTime(o.optLong("updateTime"));
                rules.add(rule);
            }
        } catch (IOException | JSONException e) {
            readFailed = true;
            Logger.error(e);
        }
        return rules;
    }

    public synchronized PromptRule findById(String id) {
        for (PromptRule rule : list()) {
            if (rule.getId().equals(id)) return rule;
        }
        return null;
    }

    public synchronized boolean insert(PromptRule rule) {
        List<PromptRule> rules = list();
        if (readFailed) return false;
        // findById rereads the file; an id already stored makes insert return false without
        // writing.
        if (findById(rule.getId()) != null) return false;
        rules.add(rule);
        return write(rules);
    }

    public synchronized boolean update(String id, PromptRule rule) {
        List<PromptRule> rules = list();
        if (readFailed) return false;
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).getId().equals(id)) {
                // The replacement is stored with its own id, not the id argument.
                rules.set(i, rule);
                return write(rules);
            }
        }
        return false;
    }

    private boolean write(List<PromptRule> rules) {
        try {
            JSONArray array = new JSONArray();
            for (PromptRule r : rules) {
                array.put(new JSONObject().put("id", r.getId()).put("name", r.getName()).put("content", r.getContent())
                        .put("type", r.getType()).put("compiled", new JSONArray(r.getCompiled()))
                        .put("description", r.getDescription()).put("createTime", r.getCreateTime())
                        .put("updateTime", r.getUpdateTime()));
            }
            // Creates missing parent directories; Files.write then replaces the file's whole
            // content.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            Logger.error(e);
            return false;
        }
    }
}

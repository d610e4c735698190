/*
 * Keeps the user's rules file and the subscription list, stored as JSON, in the app's files, and
 * keeps the saved rule count and a change counter in step with them. getSubscriptions and
 * saveSubscriptions are synchronized and share readFailed, so a save after a failed read is
 * dropped rather than writing a partial list over the file. Each save of rules or subscriptions,
 * and each toggle of the filter flag, bumps changes, which readers compare with the value they
 * last saw.
 */
package adblock;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util.FileStore;

import filters.FilterParser;

import logging.Logger;

import model.Setting;

import prefs.AppPrefs;

/**
 * The ad-block filter store: the user's own rules file and the subscriptions with their rule
 * files, under the app's "filters" folder. Saving either updates the rule count in the prefs.
 */
public class FilterStore {
    private final File dir;
    private final AppPrefs prefs;
    /**
     * Starts from the prefs value; setting it changes only this field and the counter.
     */
    private volatile boolean filterEnabled;
    /** Counts the changes of the rules in use, so that their readers know to read them again. */
    private volatile int changes;
    private boolean readFailed;

    public FilterStore(Context context, AppPrefs prefs) {
        this.dir = new File(context.getFilesDir(), "filters");
        this.prefs = prefs;
        this.filterEnabled = prefs.isSubscriptionFilterEnabled();
    }

    public String getRulesPath() {
        return new File(dir, "custom.txt").getPath();
    }

    public boolean saveRules(String text) {
        boolean saved = FileStore.writeText(new File(getRulesPath()), text);
        // The count covers both the custom rules and the checked subscriptions, so the
        // subscription list is read again even though only the custom text changed.
        updateRuleCount(getSubscriptions());
        return saved;
    }

    /** Whether the rules of the used subscriptions apply. */
    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    public void setFilterEnabled(boolean enabled) {
        filterEnabled = enabled;
        changes++;
    }

    public int getChanges() {
        return changes;
    }

    public boolean isEmpty() {
        return !subscriptionsFile().isFile();
    }

    public synchronized List<Setting> getSubscriptions() {
        List<Setting> list = new ArrayList<>();
        // Reset on every read; a missing file leaves it false and gives an empty list.
        readFailed = false;
        String text = FileStore.readText(subscriptionsFile());
        if (text == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Setting item = new Setting();
                item.setUrl(o.getString("url"));
                // A JSON null title becomes Java null, as saveSubscriptions writes a null title;
                // checked, count and updated fall back to false, 0 and 0 when absent.
                item.setTitle(o.isNull("title") ? null : o.getString("title"));
                item.setFile(o.getString("file"));
                item.setChecked(o.optBoolean("checked"));
                item.setPageCount(o.optInt("count"));
                item.setLastViewedTime(o.optLong("updated"));
                list.add(item);
            }
        } catch (JSONException e) {
            // Items parsed before the bad entry stay in the returned list, and the flag makes the
            // next saveSubscriptions skip writing.
            readFailed = true;
            Logger.error(e);
        }
        return list;
    }

    public synchronized void saveSubscriptions(List<Setting> list) {
        // After a failed read the list may be partial, and saving it would drop the entries that
        // could not be parsed.
        if (readFailed) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (Setting item : list) {
                array.put(new JSONObject().put("url", item.getUrl())
                        .put("title", item.getTitle() == null ? JSONObject.NULL : item.getTitle())
                        .put("file", item.getFile()).put("checked", item.isChecked())
                        .put("count", item.getPageCount()).put("updated", item.getLastViewedTime()));
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
        // Written even if building an entry threw, so the file then holds only the entries put
        // before the error.
        FileStore.writeText(subscriptionsFile(), array.toString());
        updateRuleCount(list);
    }

    /** The rules in use: the valid custom ones and those of the checked subscriptions. */
    private void updateRuleCount(List<Setting> list) {
        int count = 0;
        for (String line : FileStore.listFiles(getRulesPath())) {
            // Lines starting with "!" and lines the parser rejects are not counted. Example: three
            // valid custom rules, a checked subscription with count 100 and an unchecked one with
            // 50 give 103.
            if (!line.trim().startsWith("!") && FilterParser.parse(line) != null) {
                count++;
            }
        }
        for (Setting item : list) {
            if (item.isChecked()) {
                count += item.getPageCount();
            }
        }
        prefs.setRuleCount(count);
        changes++;
    }

    private File subscriptionsFile() {
        return new File(dir, "subscriptions.json");
    }
}

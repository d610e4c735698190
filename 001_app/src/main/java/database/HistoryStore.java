/*
 * Holds the history in memory. It is loaded once from a JSON file in the constructor and rewritten
 * whole by save() after each change. All public methods synchronize on the store.
 */
package database;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.FileStore;
import history.Article;
import logging.Logger;

/** The browsing history, kept as a JSON array in one private file. */
public class HistoryStore {
    private final File file;
    private final List<Article> history = new ArrayList<>();
    private boolean loaded;

    public HistoryStore(File file) {
        this.file = file;
        try {
            String text = FileStore.readText(file);
            // A null or empty text counts as an empty array.
            JSONArray array = new JSONArray(text == null || text.isEmpty() ? "[]" : text);
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject o = array.getJSONObject(i);
                    Article a = new Article();
                    a.setTitle(o.optString("title"));
                    // getString throws on an entry with no url, so that entry is logged and
                    // skipped while the rest still load.
                    a.setUrl(o.getString("url"));
                    a.setUpdatedAt(o.optLong("updated_at"));
                    history.add(a);
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }
            // This is set only when the whole array parsed. Otherwise save() writes nothing, so an
            // unreadable file stays untouched until clearHistory.
            loaded = true;
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    public synchronized List<Article> getHistory() {
        // Returns a copy, so callers can't change the stored list through it.
        return new ArrayList<>(history);
    }

    public synchronized void clearHistory() {
        history.clear();
        loaded = true;
        save();
    }

    public synchronized void insertHistory(List<Article> list) {
        // Appends the list as given, and duplicate urls are kept.
        history.addAll(list);
        save();
    }

    private void save() {
        if (!loaded) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (Article a : history) {
                array.put(new JSONObject().put("title", a.getTitle()).put("url", a.getUrl()).put("updated_at", a.getUpdatedAt()));
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
        // If a put fails, the entries added before it are still written.
        FileStore.writeText(file, array.toString());
    }
}

/*
 * Loads the JSON file once, when the object is built, into a bookmark list and a favorites list,
 * then serves filtered copies of them and rewrites the whole file after each import. Public reads
 * and imports lock on the instance, and save runs only inside those locks. If the whole file fails
 * to parse, loaded stays false and save refuses to write. A single bad entry is logged and
 * skipped, and the rest still load.
 */
package u4;

import androidx.core.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.FileStore;
import logging.Logger;
import unnamed.AppUtils;
import unnamed.BackupEntry;
import unnamed.BackupFavorite;

/**
 * Bookmarks (folders have no url; parent "" is the root) and start-page favorites, kept as JSON
 * in one private file.
 */
public class AppDatabase {
    /**
     * The one file that both lists are read from and written back to in full.
     */
    private final File file;
    private final List<BackupEntry> bookmarks = new ArrayList<>();
    private final List<BackupFavorite> favorites = new ArrayList<>();
    /**
     * Set only after the file parsed. Until then save returns false, so a file that could not be
     * read is not replaced by the lists held in memory.
     */
    private boolean loaded;

    public AppDatabase(File file) {
        this.file = file;
        try {
            String text = FileStore.readText(file);
            // A missing or empty file is read as "{}", which gives two empty lists and still sets
            // loaded.
            JSONObject root = new JSONObject(text == null || text.isEmpty() ? "{}" : text);
            JSONArray array = root.optJSONArray("bookmarks");
            for (int i = 0; array != null && i < array.length(); i++) {
                try {
                    JSONObject o = array.getJSONObject(i);
                    // getString throws for a missing id or parent, which skips that entry only. A
                    // missing url key makes a folder, and order and the two times default to 0.
                    bookmarks.add(new BackupEntry(o.getString("id"), o.getString("parent"), o.optString("title"),
                            o.has("url") ? o.getString("url") : null, o.optInt("order"), o.optLong("created"), o.optLong("updated")));
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }
            array = root.optJSONArray("favorites");
            for (int i = 0; array != null && i < array.length(); i++) {
                try {
                    JSONObject o = array.getJSONObject(i);
                    // A favorite without a url is skipped, while its title and time may be absent.
                    favorites.add(new BackupFavorite(o.getString("url"), o.optString("title"), o.optLong("created")));
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }
            loaded = true;
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    public synchronized List<BackupEntry> getFolders() {
        List<BackupEntry> list = new ArrayList<>();
        // Folders are the entries whose url is null. The caller gets a new list, so adding to it
        // leaves the stored list unchanged.
        for (BackupEntry e : bookmarks) if (e.getUrl() == null) list.add(e);
        return list;
    }

    public synchronized List<BackupEntry> getBookmarks() {
        List<BackupEntry> list = new ArrayList<>();
        for (BackupEntry e : bookmarks) if (e.getUrl() != null) list.add(e);
        return list;
    }

    /**
     * Adds folders (first) and bookmarks under new ids, their parents remapped to the new folder
     * ids; a parent not among the folders puts the entry at the root. Returns the bookmarks added.
     */
    public synchronized int importBookmarks(Pair<List<BackupEntry>, List<BackupEntry>> entries) {
        Map<String, String> ids = new HashMap<>();
        // Maps each imported folder's id to a fresh one, so that imported entries never reuse ids
        // already in the file.
        for (BackupEntry e : entries.first) ids.put(e.getId(), AppUtils.generateId());
        List<BackupEntry> all = new ArrayList<>(entries.first);
        all.addAll(entries.second);
        for (BackupEntry e : all) {
            // A folder takes the id mapped for it above, and a bookmark gets a fresh id. For
            // example, folder "a" becomes X, and a bookmark whose parent is "a" is stored with
            // parent X.
            String id = e.getUrl() == null ? ids.get(e.getId()) : AppUtils.generateId();
            // Any parent outside the imported folders, including "", becomes the root "".
            String parent = ids.containsKey(e.getParentId()) ? ids.get(e.getParentId()) : "";
            bookmarks.add(new BackupEntry(id, parent, e.getTitle(), e.getUrl(), e.getOrder(), e.getCreatedAt(), e.getUpdatedAt()));
        }
        // The count is of the second list, and it is 0 when the file could not be written.
        return save() ? entries.second.size() : 0;
    }

    public synchronized List<BackupFavorite> getFavorites() {
        // A copy, so callers cannot change the stored list.
        return new ArrayList<>(favorites);
    }

    public synchronized boolean importFavorites(List<BackupFavorite> list) {
        // Appended as given, with no check for a url that is already present.
        favorites.addAll(list);
        return save();
    }

    private boolean save() {
        if (!loaded) {
            return false;
        }
        try {
            JSONArray marks = new JSONArray();
            for (BackupEntry e : bookmarks) {
                // putOpt leaves the url key out for a folder, which is how the loader tells a
                // folder from a link.
                marks.put(new JSONObject().put("id", e.getId()).put("parent", e.getParentId()).put("title", e.getTitle())
                        .putOpt("url", e.getUrl()).put("order", e.getOrder()).put("created", e.getCreatedAt()).put("updated", e.getUpdatedAt()));
            }
            JSONArray favs = new JSONArray();
            for (BackupFavorite f : favorites) {
                favs.put(new JSONObject().put("url", f.getUrl()).put("title", f.getTitle()).put("created", f.getCreatedAt()));
            }
            // Home page: its tiles show the bookmarks, so it is written again.
            prefs.RenderState.getInstance().setHtmlDirty(true);
            // The file holds both lists, so each save writes favorites and bookmarks together.
            return FileStore.writeText(file, new JSONObject().put("bookmarks", marks).put("favorites", favs).toString());
        } catch (JSONException e) {
            Logger.error(e);
            return false;
        }
    }
}

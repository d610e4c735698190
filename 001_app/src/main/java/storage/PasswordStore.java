package storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.FileStore;
import logging.Logger;

/** The saved logins, kept as a JSON array in one private file. */
public class PasswordStore {
    private final File file;
    private final List<PasswordEntry> entries = new ArrayList<>();

    public PasswordStore(File file) {
        this.file = file;
        try {
            String text = FileStore.readText(file);
            JSONArray array = new JSONArray(text.isEmpty() ? "[]" : text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                PasswordEntry e = new PasswordEntry();
                e.setId(o.getString("id"));
                e.setTitle(o.optString("title"));
                e.setUrl(o.optString("url"));
                e.setUsername(o.optString("username"));
                e.setPassword(o.optString("password"));
                e.setNote(o.optString("note"));
                entries.add(e);
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    public synchronized List<PasswordEntry> getAll() {
        return new ArrayList<>(entries);
    }

    /** Adds the entries under new ids; false when they could not be saved. */
    public synchronized boolean importEntries(List<PasswordEntry> list) {
        for (PasswordEntry e : list) {
            e.setId(UUID.randomUUID().toString());
            entries.add(e);
        }
        JSONArray array = new JSONArray();
        try {
            for (PasswordEntry e : entries) {
                array.put(new JSONObject().put("id", e.getId()).put("title", e.getTitle()).put("url", e.getUrl())
                        .put("username", e.getUsername()).put("password", e.getPassword()).put("note", e.getNote()));
            }
        } catch (JSONException e) {
            Logger.error(e);
            return false;
        }
        return FileStore.writeText(file, array.toString());
    }
}

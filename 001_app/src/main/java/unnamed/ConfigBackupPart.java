/*
 * Export reads every stored preference, tags each value with its Java class name or "set", and
 * writes settings.json. It then copies the rules file as text into rules.txt. Restore reads the
 * two files on their own, so a bad settings file does not stop the rules from being restored. The
 * tag chosen on export picks the editor call used on restore.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adblock.FilterStore;
import app.AppFiles;
import app.backup.BackupFile;
import app.backup.BackupProvider;
import app.backup.StorageLocation;
import app.util.FileStore;
import logging.Logger;
import prefs.AppPrefs;
import u4.AppDatabase;

/**
 * The settings as settings.json (each value with its type) and the user's ad-block rules as
 * rules.txt. Bookmarks and files have their own parts.
 */
public class ConfigBackupPart implements BackupProvider {
    /**
     * The preferences that are exported and restored in full.
     */
    private final AppPrefs config;
    /**
     * The source of the rules file on export and its target on restore.
     */
    private final FilterStore filters;

    public ConfigBackupPart(Context context, AppPrefs config, AppDatabase database, FilterStore filters,
            AppFiles files, AppFiles media) {
        this.config = config;
        this.filters = filters;
    }

    @Override
    public List<BackupFile> export(StorageLocation storage) {
        List<BackupFile> result = new ArrayList<>();
        File f = storage.resolve("settings.json");
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, ?> e : config.getPreferences().getAll().entrySet()) {
                Object v = e.getValue();
                // For example, true is stored as {"t":"Boolean","v":true}, and a string set as
                // {"t":"set","v":[...]}, because JSONObject cannot hold a Set.
                String type = v instanceof Set ? "set" : v.getClass().getSimpleName();
                json.put(e.getKey(), new JSONObject().put("t", type).put("v", v instanceof Set ? new JSONArray((Set<?>) v) : v));
            }
            // If the JSON cannot be built, settings.json is skipped, but rules.txt is still tried
            // below.
            if (FileStore.writeText(f, json.toString())) result.add(new BackupFile(f));
        } catch (JSONException e) {
            Logger.error(e);
        }
        File rules = new File(filters.getRulesPath());
        File out = storage.resolve("rules.txt");
        // The rules are copied only when the source is an existing file and the write succeeds.
        if (rules.isFile() && FileStore.writeText(out, FileStore.readText(rules))) result.add(new BackupFile(out));
        return result;
    }

    @Override
    public void restore(StorageLocation storage, int strategy) {
        File f = storage.resolve("settings.json");
        if (f.isFile()) {
            SharedPreferences.Editor editor = config.getPreferences().edit();
            try {
                // Any JSONException, from the parse or from a single entry, leaves the loop before
                // apply, so none of the file's settings are applied.
                JSONObject json = new JSONObject(FileStore.readText(f));
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    JSONObject item = json.getJSONObject(key);
                    // The tags match those written by export. "String" and any unknown tag fall
                    // through to putString.
                    switch (item.getString("t")) {
                        case "Boolean": editor.putBoolean(key, item.getBoolean("v")); break;
                        case "Integer": editor.putInt(key, item.getInt("v")); break;
                        case "Long": editor.putLong(key, item.getLong("v")); break;
                        // JSON keeps only a double, so the value is narrowed back to float.
                        case "Float": editor.putFloat(key, (float) item.getDouble("v")); break;
                        case "set":
                            JSONArray array = item.getJSONArray("v");
                            Set<String> set = new java.util.HashSet<>();
                            for (int i = 0; i < array.length(); i++) set.add(array.getString(i));
                            editor.putStringSet(key, set);
                            break;
                        default: editor.putString(key, item.getString("v"));
                    }
                }
                // Values are written only to keys named in the file. Preferences absent from the
                // backup keep their current values.
                editor.apply();
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
        File rules = storage.resolve("rules.txt");
        // The text replaces the rules through saveRules, and a missing rules.txt leaves the
        // current rules as they are.
        if (rules.isFile()) filters.saveRules(FileStore.readText(rules));
    }
}

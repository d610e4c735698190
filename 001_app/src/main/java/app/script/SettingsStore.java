package app.script;

import android.content.SharedPreferences;

import app.userscript.ContentRule;
import app.userscript.ScriptMeta;

/**
 * The built-in scripts' store: each saved rule is kept under its id with its enabled flag. A
 * script saved with a key is found again by that key.
 */
public class SettingsStore {
    private final SharedPreferences prefs;

    public SettingsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public ScriptMeta findScriptByKey(String key) {
        int id = prefs.getInt("script_key_" + key, 0);
        if (id == 0 || !prefs.contains("script_" + id)) {
            return null;
        }
        ScriptMeta meta = new ScriptMeta();
        meta.setId(id);
        meta.setEnabled(getFlag(id));
        return meta;
    }

    public boolean getFlag(int id) {
        return prefs.getBoolean("script_enabled_" + id, false);
    }

    public boolean setScriptEnabled(int id, boolean enabled) {
        return updateFlag(id, enabled);
    }

    /** False when no script is stored under the id. */
    public boolean updateFlag(int id, boolean enabled) {
        if (!prefs.contains("script_" + id)) {
            return false;
        }
        prefs.edit().putBoolean("script_enabled_" + id, enabled).apply();
        return true;
    }

    public void saveScript(ContentRule rule) {
        SharedPreferences.Editor editor = prefs.edit().putString("script_" + rule.getId(), rule.getContent())
                .putBoolean("script_enabled_" + rule.getId(), true);
        if (rule.getKey() != null) {
            editor.putInt("script_key_" + rule.getKey(), rule.getId());
        }
        editor.apply();
    }

    public String getScript(int id) {
        return prefs.getString("script_" + id, null);
    }
}

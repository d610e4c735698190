package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store, one SharedPreferences file. Each screen reads and writes its own keys
 * here.
 */
public class AppPrefs {
    public static final String NAME = "settings";

    private final SharedPreferences prefs;
    /**
     * Night mode as last resolved by updateNightMode; not persisted.
     */
    private boolean nightMode;

    public AppPrefs(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

    public String getLanguage() {
        return prefs.getString("language", "");
    }

    public void setLanguage(String language) {
        prefs.edit().putString("language", language).apply();
    }

    public int getLaunchCount() {
        return prefs.getInt("launch_count", 0);
    }

    public void setLaunchCount(int count) {
        prefs.edit().putInt("launch_count", count).apply();
    }

    public int getDataVersion() {
        return prefs.getInt("data_version", 0);
    }

    public void setDataVersion(int version) {
        prefs.edit().putInt("data_version", version).apply();
    }

    /**
     * 0 follows the system, 1 is always day, 2 is always night.
     */
    public int getNightModeSetting() {
        return prefs.getInt("night_mode", 0);
    }

    public boolean isNightMode() {
        return nightMode;
    }

    /**
     * Resolves night mode from the setting and the system state; true when it changed.
     */
    public boolean updateNightMode(boolean systemNight) {
        int setting = getNightModeSetting();
        boolean night = setting == 0 ? systemNight : setting == 2;
        boolean changed = night != nightMode;
        nightMode = night;
        return changed;
    }

    public Features features() {
        return new Features();
    }

    public class Features {
        public boolean isCustomTabEnabled() {
            return prefs.getBoolean("custom_tab", true);
        }
    }

    // Settings (issue 4): raw values, the remote config address, and the settings screens' values.
    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * Where the app config is fetched from; the built-in address unless a setting names another.
     */
    public String getConfigUrl(String def) {
        return prefs.getString("config_url", def);
    }
}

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

    // Filters: ad-block switches, rule count, and raw values of the subscriptions screen.
    public AppConfig getFilterConfig() {
        return new AppConfig(prefs.getBoolean("filter_enabled", true), prefs.getBoolean("filter_locked", false));
    }

    public void setFilterConfig(AppConfig config) {
        prefs.edit().putBoolean("filter_enabled", config.isEnabled()).apply();
    }

    public boolean isSubscriptionFilterEnabled() {
        return prefs.getBoolean("subscription_filter", true);
    }

    public void setSubscriptionFilterEnabled(boolean enabled) {
        prefs.edit().putBoolean("subscription_filter", enabled).apply();
    }

    /** The start of the last subscriptions update run. */
    public long getLastUpdateTime() {
        return getLong("filter_subscriptions" + TIMESTAMP);
    }

    public int getRuleCount() {
        return prefs.getInt("filter_rule_count", 0);
    }

    public void setRuleCount(int count) {
        prefs.edit().putInt("filter_rule_count", count).apply();
    }

    public PrefsEditor getSyncSettings() {
        return new PrefsEditor(prefs.getBoolean("filter_sync", false));
    }

    public void setSyncSettings(PrefsEditor editor) {
        prefs.edit().putBoolean("filter_sync", editor.getState()).apply();
    }

    // User scripts: the global switch and raw long values (the auto-update interval "scripts").
    public ScriptSettings getScriptSettings() {
        return new ScriptSettings(prefs.getBoolean("user_scripts", true));
    }

    public void saveScriptSettings(ScriptSettings settings) {
        prefs.edit().putBoolean("user_scripts", settings.isEnabled()).apply();
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    private static final String TIMESTAMP = "_time";

    /** A time stored beside the key, so the key's own value stays. */
    public void putTimestamp(String key, long time) {
        putLong(key + TIMESTAMP, time);
    }

    // Passwords: the save-passwords switch.
    public AppSettings getSettings() {
        var settings = new AppSettings();
        settings.setEnabled(prefs.getBoolean("save_passwords", true));
        return settings;
    }

    public void save(AppSettings settings) {
        prefs.edit().putBoolean("save_passwords", settings.isEnabled()).apply();
    }

    // Chat settings (issue 9): the key of the selected chat provider config, null for none.
    public String getSelectedKey() {
        return prefs.getString("chat_selected", null);
    }

    public void setSelectedKey(String key) {
        prefs.edit().putString("chat_selected", key).apply();
    }
}

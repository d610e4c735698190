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

    // Home page (issue 13): its script, background and the tiles' look (appearance.*).
    public String getHomepageScript() {
        return prefs.getString("homepage_script", "");
    }

    public int getBackgroundColor() {
        return prefs.getInt("homepage_background", 0xFFFFFFFF);
    }

    public String getWallpaper() {
        return prefs.getString("homepage_wallpaper", "");
    }

    public String getLogo() {
        return prefs.getString("homepage_logo", "");
    }

    public int getSearchBarStyle() {
        return prefs.getInt("homepage_search_bar", 0);
    }

    public appearance.PageSettings getPageSettings() {
        return new appearance.PageSettings(prefs.getInt("icon_width", 0), prefs.getInt("icon_height", 0),
                prefs.getInt("icon_radius", 50), prefs.getBoolean("icon_shadow", false), prefs.getBoolean("icon_border", false));
    }

    public appearance.ColumnSettings getColumnSettings() {
        return new appearance.ColumnSettings(prefs.getInt("cell_width", 0), prefs.getInt("cell_height", 0),
                prefs.getInt("cell_radius", 0), prefs.getInt("cell_background", 0),
                prefs.getBoolean("cell_border", false), prefs.getBoolean("cell_shadow", false));
    }

    public appearance.ReaderSettings getReaderSettings() {
        return new appearance.ReaderSettings(prefs.getBoolean("label_hidden", false), prefs.getInt("label_spacing", 100),
                prefs.getInt("label_scale", 100), prefs.getInt("label_color", 0), prefs.getInt("label_offset", 0));
    }

    public appearance.ToggleSettings getToggleSettings() {
        return new appearance.ToggleSettings(prefs.getBoolean("labels_hidden", false), prefs.getBoolean("tiles_compact", false));
    }

    public appearance.FontSettings getFontSettings() {
        return new appearance.FontSettings(prefs.getBoolean("font_custom_color", false), prefs.getInt("font_color", 0),
                prefs.getInt("font_opacity", 100));
    }
}

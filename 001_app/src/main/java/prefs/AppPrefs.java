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

    // Page tools: the SSL errors to ignore and the scripts given to pages
    public int getSslIgnoreFlags() {
        return prefs.getInt("ssl_ignore_flags", 0);
    }

    /**
     * 0 leaves the clipboard alone, 1 blocks page writes not following a context menu, 2 asks.
     */
    public int getClipboardMode() {
        return prefs.getInt("clipboard_mode", 0);
    }

    public String getCustomFontUrl() {
        return prefs.getString("custom_font", "");
    }

    /**
     * The smallest viewport width pages get, 0 for their own.
     */
    public int getViewportWidth() {
        return prefs.getInt("viewport_width", 0);
    }

    public boolean isForceZoom() {
        return prefs.getBoolean("force_zoom", false);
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

    // Settings: raw values, the remote config address, and the settings screens' values.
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

    // Chat settings: the key of the selected chat provider config, null for none.
    public String getSelectedKey() {
        return prefs.getString("chat_selected", null);
    }

    public void setSelectedKey(String key) {
        prefs.edit().putString("chat_selected", key).apply();
    }

    /**
     * Where the app config is fetched from; the built-in address unless a setting names another.
     */
    public String getConfigUrl(String def) {
        return prefs.getString("config_url", def);
    }

    public HiddenOptions getHiddenOptions() {
        return new HiddenOptions(prefs.getBoolean("hidden_options", false));
    }

    public void setHiddenOptions(HiddenOptions options) {
        prefs.edit().putBoolean("hidden_options", options.isEnabled()).apply();
    }

    /**
     * Alpha (0-154) of the black shade over pages.
     */
    public int getShadeAlpha() {
        return prefs.getInt("shade_alpha", 0);
    }

    public void setShadeAlpha(int alpha) {
        prefs.edit().putInt("shade_alpha", alpha).apply();
    }

    public boolean isScrimNightMode() {
        return prefs.getBoolean("scrim_night_mode", false);
    }

    public void setScrimNightMode(boolean enabled) {
        prefs.edit().putBoolean("scrim_night_mode", enabled).apply();
    }

    public EngineInfo getEngineInfo() {
        return new EngineInfo();
    }

    /**
     * The page engine: whether it darkens pages by itself (WebView's algorithmic darkening).
     */
    public static class EngineInfo {
        public boolean isSupported() {
            return androidx.webkit.WebViewFeature.isFeatureSupported(androidx.webkit.WebViewFeature.FORCE_DARK);
        }
    }

    /** Bits of the multi-choice page's options. */
    public int getFlags() {
        return prefs.getInt("flags", 0);
    }

    public void setFlags(int flags) {
        prefs.edit().putInt("flags", flags).apply();
    }

    // General settings.
    /** The download folder: a tree URI, or Environment.DIRECTORY_DOWNLOADS when none is picked. */
    public String getDownloadDirectory() {
        return prefs.getString("download_directory", android.os.Environment.DIRECTORY_DOWNLOADS);
    }

    public void setDownloadDirectory(String directory) {
        prefs.edit().putString("download_directory", directory).apply();
    }

    public String getDownloadDirectoryLabel(Context context) {
        String dir = getDownloadDirectory();
        if (dir == null || !dir.startsWith("content:")) {
            return android.os.Environment.DIRECTORY_DOWNLOADS;
        }
        String path = android.net.Uri.parse(dir).getLastPathSegment();
        return path == null ? dir : path;
    }

    public String getDownloader() {
        return prefs.getString("downloader", "");
    }

    public void setDownloader(String downloader) {
        prefs.edit().putString("downloader", downloader).apply();
    }

    public String getVideoPlayer() {
        return prefs.getString("video_player", "");
    }

    public void setVideoPlayer(String packageName) {
        prefs.edit().putString("video_player", packageName).apply();
    }

    public String getHomepageUrl() {
        return prefs.getString("homepage", "about:home");
    }

    public void setHomepageUrl(String url) {
        prefs.edit().putString("homepage", url).apply();
    }

    /** 0 about:home, 1 about:blank, 2 about:bookmarks, 3 an address of the user's. */
    public int getHomepageType() {
        int type = java.util.Arrays.asList("about:home", "about:blank", "about:bookmarks").indexOf(getHomepageUrl());
        return type < 0 ? 3 : type;
    }

    /** 1-based position in the start-up choices. */
    public int getStartupMode() {
        return prefs.getInt("startup_mode", 1);
    }

    public void setStartupMode(int mode) {
        prefs.edit().putInt("startup_mode", mode).apply();
    }

    public int getRestoreTabsMode() {
        return prefs.getInt("restore_tabs_mode", 0);
    }

    public void setRestoreTabsMode(int mode) {
        prefs.edit().putInt("restore_tabs_mode", mode).apply();
    }

    public int getOptionFlags() {
        return prefs.getInt("option_flags", 0);
    }

    public void setOptionFlags(int flags) {
        prefs.edit().putInt("option_flags", flags).apply();
    }

    /** What changed before a restart, applied after it. */
    public void setPendingChanges(int changes) {
        prefs.edit().putInt("pending_changes", changes).apply();
    }

    public int getTextZoom() {
        return prefs.getInt("text_zoom", 100);
    }

    /** The user agent pages get; null for the WebView's own. */
    public String getUserAgent() {
        return prefs.getString("user_agent", null);
    }

    /** The app that opens web links by default, or nothing when none is set. */
    public String getDefaultBrowserLabel() {
        Context context = repository.AppRepository.getInstance().getContext();
        android.content.pm.PackageManager pm = context.getPackageManager();
        android.content.pm.ResolveInfo info = pm.resolveActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("http://")), android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)
                ? "" : info.loadLabel(pm).toString();
    }

    public AppSettingsEditor edit() {
        return new AppSettingsEditor(prefs.getBoolean("general_sc", false));
    }

    public void apply(AppSettingsEditor editor) {
        prefs.edit().putBoolean("general_sc", editor.isEnabled()).apply();
    }

    /** The switch of General's row 33, changed through an editor and saved by apply. */
    public static class AppSettingsEditor {
        private boolean enabled;

        AppSettingsEditor(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    // Clear browsing data.
    public int getClearFlags() {
        return prefs.getInt("clear_flags", 0);
    }

    public void setClearFlags(int flags) {
        prefs.edit().putInt("clear_flags", flags).apply();
    }

    public int getAutoClearFlags() {
        return prefs.getInt("auto_clear_flags", 0);
    }

    public void setAutoClearFlags(int flags) {
        prefs.edit().putInt("auto_clear_flags", flags).apply();
    }

    public long getLastCacheClearTime() {
        return prefs.getLong("cache_clear_time", 0L);
    }

    public void updateCacheClearTime() {
        prefs.edit().putLong("cache_clear_time", System.currentTimeMillis()).apply();
    }

    // Home page: its script, background and the tiles' look (appearance.*).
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

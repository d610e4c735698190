package prefs;

/**
 * Flags that tell the screens which data changed behind them (restores, imports); also the
 * password settings as AppPrefs reads and saves them (whether logins are offered for saving).
 */
public class AppSettings {
    private static final AppSettings INSTANCE = new AppSettings();

    private boolean historyChanged;
    private boolean bookmarksChanged;
    private boolean enabled;

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    public static AppSettings get() {
        return INSTANCE;
    }

    public void setHistoryChanged(boolean changed) {
        historyChanged = changed;
    }

    public void setBookmarksChanged(boolean changed) {
        bookmarksChanged = changed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

package prefs;

/** Flags that tell the screens which data changed behind them (restores, imports). */
public class AppSettings {
    private static final AppSettings INSTANCE = new AppSettings();

    private boolean historyChanged;
    private boolean bookmarksChanged;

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
}

package prefs;

/**
 * What the settings screens and restores changed since the browser last applied them, as bits;
 * also the password settings as AppPrefs reads and saves them (whether logins are offered for
 * saving).
 * What the settings screens changed since the browser last applied them, as bits; also the
 * password switch as AppPrefs reads and saves it (whether logins are offered for saving).
 */
public class AppSettings {
    public static final int CHANGED = 1;
    public static final int HISTORY = 2;
    public static final int BOOKMARKS = 4;
    public static final int HOMEPAGE = 8;
    public static final int LANGUAGE = 16;
    public static final int OPTIONS = 32;
    public static final int DIRTY = 64;

    private static final AppSettings INSTANCE = new AppSettings();
    private int changes;
    private boolean enabled;

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    public static AppSettings get() {
        return INSTANCE;
    }

    public synchronized int getChanges() {
        return changes;
    }

    private synchronized void set(int bit, boolean on) {
        changes = on ? changes | bit : changes & ~bit;
    }

    public void setChanged(boolean changed) {
        set(CHANGED, changed);
    }

    public void setHistoryChanged(boolean changed) {
        set(HISTORY, changed);
    }

    public void setBookmarksChanged(boolean changed) {
        set(BOOKMARKS, changed);
    }

    public void setHomepageChanged(boolean changed) {
        set(HOMEPAGE, changed);
    }

    public void setLanguageChanged(boolean changed) {
        set(LANGUAGE, changed);
    }

    public void setOptionsChanged(boolean changed) {
        set(OPTIONS, changed);
    }

    /** Cookies or other page state were cleared. */
    public void setDirty(boolean dirty) {
        set(DIRTY, dirty);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

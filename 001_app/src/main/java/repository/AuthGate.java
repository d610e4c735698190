package repository;

import prefs.AppPrefs;

/**
 * The app lock: while the lock setting is on, the app stays locked until the user unlocks it in
 * this process.
 */
public class AuthGate {
    private final AppPrefs prefs;
    private boolean unlocked;

    public AuthGate(AppPrefs prefs) {
        this.prefs = prefs;
    }

    public boolean isLocked() {
        return prefs.getPreferences().getBoolean("app_lock", false) && !unlocked;
    }

    public void unlock() {
        unlocked = true;
    }
}

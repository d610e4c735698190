package prefs;

/**
 * The password settings as AppPrefs reads and saves them: whether logins are offered for saving.
 */
public class AppSettings {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

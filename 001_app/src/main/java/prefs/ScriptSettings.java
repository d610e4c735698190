package prefs;

/**
 * The user-script settings kept in AppPrefs: whether scripts run at all.
 */
public class ScriptSettings {
    private boolean enabled;

    public ScriptSettings(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

package prefs;

/**
 * The ad-block switch: whether filtering is on, and whether the setting is locked.
 */
public class AppConfig {
    private boolean enabled;
    private final boolean locked;

    public AppConfig(boolean enabled, boolean locked) {
        this.enabled = enabled;
        this.locked = locked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLocked() {
        return locked;
    }
}

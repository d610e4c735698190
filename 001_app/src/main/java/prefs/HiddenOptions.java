/*
 * A mutable holder: the value given to the constructor stands until setEnabled replaces it, and
 * isEnabled reads it back.
 */
package prefs;

/**
 * Whether the hidden settings are shown.
 */
public class HiddenOptions {
    private boolean enabled;

    public HiddenOptions(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

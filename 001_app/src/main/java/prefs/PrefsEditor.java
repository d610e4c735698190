package prefs;

/**
 * The filter sync setting as edited before it is stored.
 */
public class PrefsEditor {
    private boolean filterSync;

    public PrefsEditor(boolean filterSync) {
        this.filterSync = filterSync;
    }

    public void setFilterSync(boolean filterSync) {
        this.filterSync = filterSync;
    }

    public boolean getState() {
        return filterSync;
    }
}

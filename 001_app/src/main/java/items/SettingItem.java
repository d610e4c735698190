/*
 * A settings row model with a fixed id and title and a mutable summary and enabled state.
 * SettingItemBinder reads that state to enable the row and set its opacity.
 */
package items;

import java.util.Objects;

/** A settings row: an id, a title and an optional summary; a disabled row takes no clicks. */
public class SettingItem {

    private final int id;
    private final String title;
    private String summary;
    /**
     * Stored inverted, so a new item starts enabled. setEnabled and setDisabled both write this
     * one field.
     */
    private boolean disabled;

    public SettingItem(int id, String title) {
        // Leaves the summary null.
        this(id, title, null);
    }

    public SettingItem(int id, String title, String summary) {
        this.id = id;
        this.title = title;
        this.summary = summary;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean isEnabled() {
        return !disabled;
    }

    public void setEnabled(boolean enabled) {
        this.disabled = !enabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SettingItem that = (SettingItem) o;
        // Every field takes part, including the mutable summary and disabled flag. Changing either
        // one changes equals and hashCode, so an item changed while held in a hash set or used as
        // a map key is no longer found there.
        return id == that.id && disabled == that.disabled && Objects.equals(title, that.title)
                && Objects.equals(summary, that.summary);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, summary, disabled);
    }
}

/*
 * A settings row model with a fixed id and title and a mutable summary, checked state and enabled
 * state, which SwitchBinder copies onto the row.
 */
package items;

import java.util.Objects;

/** A settings row with an on/off switch; a disabled row takes no clicks. */
public class SwitchItem {

    private final int id;
    private final String title;
    private String summary;
    private boolean checked;
    /**
     * Stored inverted, so the false default means a new item is enabled. setEnabled and
     * setDisabled both write this field.
     */
    private boolean disabled;

    public SwitchItem(int id, String title, boolean checked) {
        // Without a summary the field stays null.
        this(id, title, null, checked);
    }

    public SwitchItem(int id, String title, String summary, boolean checked) {
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.checked = checked;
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

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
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
        SwitchItem that = (SwitchItem) o;
        // All five fields take part. Flipping checked or enabled makes the item unequal to its old
        // copy, so ItemDiffCallback sees it as removed and reinserted. It also changes hashCode,
        // so an item changed while held in a hash set is no longer found there.
        return id == that.id && checked == that.checked && disabled == that.disabled
                && Objects.equals(title, that.title) && Objects.equals(summary, that.summary);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, summary, checked, disabled);
    }
}

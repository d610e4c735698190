/*
 * A mutable model for one checkable row: a fixed id and title, plus a checked flag that callers
 * flip through setChecked.
 */
package items;

import java.util.Objects;

/** A row with a check box, for choosing several of a list. */
public class CheckItem {

    private final int id;
    private final String title;
    private boolean checked;

    public CheckItem(int id, String title, boolean checked) {
        this.id = id;
        this.title = title;
        this.checked = checked;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a ChoiceItem never equals a CheckItem with the
        // same fields.
        if (o == null || getClass() != o.getClass()) return false;
        CheckItem that = (CheckItem) o;
        // The checked flag takes part, so toggling an item makes it unequal to its old copy, and
        // ItemDiffCallback then treats the two as different items.
        return id == that.id && checked == that.checked && Objects.equals(title, that.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, checked);
    }
}

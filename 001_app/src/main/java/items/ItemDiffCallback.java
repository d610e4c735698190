/*
 * Feeds DiffUtil two raw lists and compares entries at the given positions with Objects.equals, so
 * null entries are allowed.
 */
package items;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

/** Diffs two item lists by the items' equals; subclasses refine it per item type. */
@SuppressWarnings("rawtypes")
public class ItemDiffCallback extends DiffUtil.Callback {

    public final List oldItems;
    public final List newItems;

    public ItemDiffCallback(List oldItems, List newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Identity and contents both use equals. An item whose fields changed, such as a toggled
        // CheckItem or SwitchItem, therefore counts as removed and reinserted rather than changed
        // in place.
        return Objects.equals(oldItems.get(oldItemPosition), newItems.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return Objects.equals(oldItems.get(oldItemPosition), newItems.get(newItemPosition));
    }
}

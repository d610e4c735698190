/*
 * Tells RecyclerView how list entries changed, with special handling for FileRecord. Entries of
 * different classes are never the same item. FileRecords match by url but always report changed
 * contents, while other types defer to ItemDiffCallback.
 */
package downloadview;

import items.ItemDiffCallback;

import java.util.List;

import history.FileRecord;

import java.util.Objects;

public class ContentDiffCallback extends ItemDiffCallback {

    public ContentDiffCallback(List oldItems, List newItems) {
        super(oldItems, newItems);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldObj = oldItems.get(oldItemPosition);
        Object newObj = newItems.get(newItemPosition);
        if (oldObj.getClass() != newObj.getClass()) {
            return false;
        }
        if (oldObj instanceof FileRecord) {
            // Returning false makes RecyclerView rebind every matched record, so fields such as
            // view time and thumbnail are refreshed.
            return false;
        }
        return super.areContentsTheSame(oldItemPosition, newItemPosition);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldObj = oldItems.get(oldItemPosition);
        Object newObj = newItems.get(newItemPosition);
        if (oldObj.getClass() != newObj.getClass()) {
            return false;
        }
        if (oldObj instanceof FileRecord) {
            return Objects.equals(((FileRecord) oldObj).getUrl(), ((FileRecord) newObj).getUrl());
        }
        return super.areItemsTheSame(oldItemPosition, newItemPosition);
    }
}

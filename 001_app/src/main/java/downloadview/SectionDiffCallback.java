/*
 * Diff callback for lists that hold SectionItem headers alongside other entries. Any two
 * SectionItems compared at their positions count as the same item, so a header is updated in place
 * rather than removed and inserted. getChangePayload reports which of the header's icon, title and
 * count changed, so the bound view can update just those.
 */
package downloadview;

import java.util.List;

public class SectionDiffCallback extends items.ItemDiffCallback {

    public SectionDiffCallback(List oldItems, List newItems) {
        super(oldItems, newItems);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldObj = oldItems.get(oldItemPosition);
        Object newObj = newItems.get(newItemPosition);
        if (oldObj.getClass() != newObj.getClass()) {
            return false;
        }
        if (oldObj instanceof SectionItem) {
            return true;
        }
        return super.areItemsTheSame(oldItemPosition, newItemPosition);
    }

    // Payload is a bit set of the fields that changed.
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        Object oldObj = oldItems.get(oldItemPosition);
        Object newObj = newItems.get(newItemPosition);
        if (oldObj instanceof SectionItem && newObj instanceof SectionItem) {
            SectionItem oldTitle = (SectionItem) oldObj;
            SectionItem newTitle = (SectionItem) newObj;
            // Bits: 1 icon, 2 title, 4 count; e.g. a change to both title and count gives 0x06.
            int result = 0;
            if (oldTitle.getIconRes() != newTitle.getIconRes()) {
                result |= 0x01;
            }
            if (oldTitle.getTitleRes() != newTitle.getTitleRes()) {
                result |= 0x02;
            }
            if (oldTitle.getCount() != newTitle.getCount()) {
                result |= 0x04;
            }
            return result;
        }
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}

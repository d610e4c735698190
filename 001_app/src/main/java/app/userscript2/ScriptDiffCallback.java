package app.userscript2;

import java.util.List;

import items.ItemDiffCallback;

/**
 * Diffs the manager's rows: a script row stays the same row while its script id does.
 */
public class ScriptDiffCallback extends ItemDiffCallback {
    public ScriptDiffCallback(List oldItems, List newItems) {
        super(oldItems, newItems);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object a = oldItems.get(oldItemPosition);
        Object b = newItems.get(newItemPosition);
        if (a instanceof ScriptItem && b instanceof ScriptItem) {
            return ((ScriptItem) a).getScript().getId() == ((ScriptItem) b).getScript().getId();
        }
        return super.areItemsTheSame(oldItemPosition, newItemPosition);
    }
}

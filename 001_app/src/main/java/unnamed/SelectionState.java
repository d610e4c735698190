/*
 * A sorted set holds the positions, and one optional listener hears about changes. A mode change
 * in either direction clears the set, then reports the new mode and a count of 0. Single changes
 * report only when the set really changed. Bulk select and deselect report the count once, even
 * when nothing changed.
 */
package unnamed;

import java.util.TreeSet;

/**
 * The select mode of a list and the adapter positions selected in it. Leaving select mode clears
 * the selection.
 */
public class SelectionState {
    public interface Listener {
        void onModeChanged(boolean selectMode);

        void onCountChanged(int count);
    }

    /**
     * Sorted, so takeSelected needs no sort; a repeated position is stored once.
     */
    private final TreeSet<Integer> selected = new TreeSet<>();
    private boolean selectMode;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        // Repeating the current mode clears nothing and sends no callbacks.
        if (this.selectMode == selectMode) {
            return;
        }
        this.selectMode = selectMode;
        selected.clear();
        if (listener != null) {
            listener.onModeChanged(selectMode);
            listener.onCountChanged(0);
        }
    }

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    /**
     * True when the position's state changed.
     */
    public boolean setSelected(int position, boolean value) {
        // add and remove return whether the set changed, so selecting an already selected position
        // sends no callback.
        boolean changed = value ? selected.add(position) : selected.remove(position);
        if (changed && listener != null) {
            listener.onCountChanged(selected.size());
        }
        return changed;
    }

    public void toggle(int position) {
        setSelected(position, !isSelected(position));
    }

    public void select(int[] positions) {
        // One count callback after the whole array.
        for (int p : positions) {
            selected.add(p);
        }
        notifyCount();
    }

    public void deselect(int[] positions) {
        for (int p : positions) {
            selected.remove(p);
        }
        notifyCount();
    }

    public int count() {
        return selected.size();
    }

    /**
     * The selected positions, highest first when descending.
     */
    public int[] takeSelected(boolean descending) {
        // Example: {2, 5, 9} gives [9, 5, 2] when descending. The set itself is left as it is.
        var order = descending ? selected.descendingSet() : selected;
        return order.stream().mapToInt(Integer::intValue).toArray();
    }

    private void notifyCount() {
        if (listener != null) {
            listener.onCountChanged(selected.size());
        }
    }
}

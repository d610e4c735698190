package unnamed;

import android.util.SparseBooleanArray;

/**
 * Select mode of a list and the positions chosen in it. Leaving select mode clears the choice.
 */
public class SelectionState {
    public interface Listener {
        void onCountChanged(int selected);

        void onModeChanged(boolean selectMode);
    }

    private final SparseBooleanArray selected = new SparseBooleanArray();
    private boolean active;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        if (this.active == active) {
            return;
        }
        this.active = active;
        if (!active) {
            selected.clear();
        }
        if (listener != null) {
            listener.onModeChanged(active);
        }
    }

    public boolean isSelected(int position) {
        return selected.get(position);
    }

    /**
     * True when the position's state changed.
     */
    public boolean setSelected(int position, boolean value) {
        if (isSelected(position) == value) {
            return false;
        }
        if (value) {
            selected.put(position, true);
        } else {
            selected.delete(position);
        }
        countChanged();
        return true;
    }

    public void toggle(int position) {
        setSelected(position, !isSelected(position));
    }

    public void selectRange(int start, int count) {
        for (int i = start; i < start + count; i++) {
            selected.put(i, true);
        }
        countChanged();
    }

    public void deselectRange(int start, int count) {
        for (int i = start; i < start + count; i++) {
            selected.delete(i);
        }
        countChanged();
    }

    public int getCount() {
        return selected.size();
    }

    public void clear() {
        selected.clear();
        countChanged();
    }

    /**
     * The chosen positions, highest first when descending, so rows can be removed one by one
     * without moving the ones still to come.
     */
    public int[] getPositions(boolean descending) {
        int n = selected.size();
        var positions = new int[n];
        for (int i = 0; i < n; i++) {
            positions[descending ? n - 1 - i : i] = selected.keyAt(i);
        }
        return positions;
    }

    private void countChanged() {
        if (listener != null) {
            listener.onCountChanged(selected.size());
        }
    }
}

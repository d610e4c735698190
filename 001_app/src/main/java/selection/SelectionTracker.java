package selection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import rows.TabSection;

/**
 * Splits a list into sections of neighbouring items whose keys the listener puts together, and
 * tells for each row where it stands in its section.
 */
public class SelectionTracker<K, T> {
    /**
     * Decides whether two neighbouring keys belong to one section.
     */
    public interface Listener<K> {
        boolean isSameSection(K previous, K next);
    }

    private final List<K> keys = new ArrayList<>();
    private Listener<K> listener;

    public void setListener(Listener<K> listener) {
        this.listener = listener;
    }

    public void setItems(List<T> items, Function<T, K> key) {
        keys.clear();
        for (T item : items) {
            keys.add(key.apply(item));
        }
    }

    public void removeAt(int position) {
        keys.remove(position);
    }

    public TabSection getSection(int position) {
        if (position < 0 || position >= keys.size()) {
            return new TabSection(true, true);
        }
        return new TabSection(position == 0 || !same(position - 1, position),
                position == keys.size() - 1 || !same(position, position + 1));
    }

    private boolean same(int a, int b) {
        return listener != null && listener.isSameSection(keys.get(a), keys.get(b));
    }
}

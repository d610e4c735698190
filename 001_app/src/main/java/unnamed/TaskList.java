package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a list screen. The item list is one object for its whole life, so an adapter given
 * getItems() always sees the current rows; every change is reported to the callback.
 */
public class TaskList {
    private final List items = new ArrayList();
    private ListCallback callback;

    public void setCallback(ListCallback callback) {
        this.callback = callback;
    }

    public List getItems() {
        return items;
    }

    public Object get(int position) {
        return items.get(position);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void setItems(List newItems) {
        items.clear();
        items.addAll(newItems);
        if (callback != null) {
            callback.onReset(items);
        }
    }

    public void add(int position, Object item) {
        items.add(position, item);
        if (callback != null) {
            callback.onItemAdded(position, item);
        }
    }

    public void set(int position, Object item, Object payload) {
        items.set(position, item);
        if (callback != null) {
            callback.onItemChanged(position, item, payload);
        }
    }

    public void remove(int position) {
        var item = items.remove(position);
        if (callback != null) {
            callback.onItemRemoved(position, item);
        }
    }
}

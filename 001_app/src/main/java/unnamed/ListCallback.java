package unnamed;

import java.util.List;

/**
 * Told of each change made to a TaskList.
 */
public interface ListCallback {
    void onItemAdded(int position, Object item);

    void onItemChanged(int position, Object item, Object payload);

    void onItemRemoved(int position, Object item);

    void onReset(List items);
}

package sources;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins lists of subscriptions.
 */
public final class SettingDataSource {
    private SettingDataSource() {
    }

    /** The first list, then the entries of the second that it doesn't hold yet. */
    public static List merge(List first, List second) {
        List list = new ArrayList(first);
        for (Object item : second) {
            if (!list.contains(item)) {
                list.add(item);
            }
        }
        return list;
    }
}

/*
 * Keeps an in-memory list of downloads on top of a DownloadSource, which list fills and search and
 * remove reuse. list(true) returns the held list once one exists, and list(false) refills that
 * same ArrayList from the source and sorts it by date. search loads the list first if needed and
 * matches titles case-insensitively. remove asks the source first and drops the matching id from
 * the held list only when the source returns true.
 */
package download;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import model.SettingDataSource;

public class DownloadList implements DownloadFilter {
    public final DownloadSource source;
    /**
     * Null until the first list call; after that the same instance is cleared and refilled, so
     * callers holding it see later refreshes.
     */
    public List items;

    public DownloadList(DownloadSource source) {
        this.source = source;
    }

    @Override
    public boolean remove(SettingDataSource item) {
        if (source.exists(item)) {
            if (items != null) {
                for (int i = items.size() - 1; i >= 0; i--) {
                    // Matches by id, walking from the end and stopping at the first hit; an item
                    // with a null id never matches, yet remove still returns true.
                    if (item.getId() != null && item.getId().equals(((SettingDataSource) items.get(i)).getId())) {
                        items.remove(i);
                        break;
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public List list(boolean cache) {
        if (cache && items != null) {
            return items;
        }
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        items.addAll(source.list());
        sortItems();
        return items;
    }

    @Override
    public List search(String keyword) {
        List res = new ArrayList<>();
        // A null keyword becomes empty, which every non-null title contains, so every item that
        // has a title is returned.
        if (keyword == null) {
            keyword = "";
        } else {
            keyword = keyword.toLowerCase(Locale.ROOT);
        }
        if (items == null) {
            list(false);
        }
        if (items != null) {
            for (Object obj : items) {
                SettingDataSource item = (SettingDataSource) obj;
                String title = item.getTitle();
                if (title != null && title.toLowerCase(Locale.ROOT).contains(keyword)) {
                    res.add(item);
                }
            }
        }
        return res;
    }

    // Newest first.
    public final void sortItems() {
        if (items == null || items.size() <= 1) return;
        // Descending by getDate; e.g. dates 5 and 3 give -1 for (5, 3), so 5 comes first.
        Collections.sort(items, (SettingDataSource l, SettingDataSource r) -> {
            if (l.getDate() == r.getDate()) {
                return 0;
            } else if (l.getDate() > r.getDate()) {
                return -1;
            }
            return 1;
        });
    }
}

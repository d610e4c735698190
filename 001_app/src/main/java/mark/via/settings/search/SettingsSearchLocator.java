package mark.via.settings.search;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ListAdapter;

import items.SettingItem;
import items.SwitchItem;

/**
 * Scrolls a settings screen opened from the settings search to the row it found (argument
 * "search_id").
 */
public final class SettingsSearchLocator {
    public static final String KEY = "search_id";

    private SettingsSearchLocator() {
    }

    public static void attach(Fragment fragment, RecyclerView list) {
        int id = fragment.getArguments() == null ? 0 : fragment.getArguments().getInt(KEY, 0);
        if (id == 0) {
            return;
        }
        list.post(() -> {
            if (!(list.getAdapter() instanceof ListAdapter)) {
                return;
            }
            java.util.List items = ((ListAdapter) list.getAdapter()).getItems();
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (item instanceof SwitchItem && ((SwitchItem) item).getId() == id
                        || item instanceof SettingItem && ((SettingItem) item).getId() == id) {
                    list.scrollToPosition(i);
                    return;
                }
            }
        });
    }
}

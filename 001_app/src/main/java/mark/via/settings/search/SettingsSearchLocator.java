package mark.via.settings.search;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ListAdapter;

import items.SettingItem;
import items.SwitchItem;

/** Scrolls a settings screen opened from the settings search to the row it was opened for. */
public final class SettingsSearchLocator {
    public static final String TARGET = "settings_search_target";

    private SettingsSearchLocator() {
    }

    public static void attach(Fragment fragment, RecyclerView recyclerView) {
        var args = fragment.getArguments();
        if (args == null || !args.containsKey(TARGET) || !(recyclerView.getAdapter() instanceof ListAdapter)) {
            return;
        }
        int target = args.getInt(TARGET);
        recyclerView.post(() -> {
            var items = ((ListAdapter) recyclerView.getAdapter()).getItems();
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if ((item instanceof SettingItem && ((SettingItem) item).getId() == target)
                        || (item instanceof SwitchItem && ((SwitchItem) item).getId() == target)) {
                    recyclerView.scrollToPosition(i);
                    return;
                }
            }
        });
    }
}

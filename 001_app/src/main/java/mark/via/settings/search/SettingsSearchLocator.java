/*
 * attach reads the target row id from the fragment's arguments. It tries to locate the row once
 * after the current frame and again on every layout change, since the list may be filled later.
 * The first success removes the key from the arguments, so later runs return early and the row is
 * flashed only once. findPosition matches rows by id, but only SettingItem and SwitchItem rows of
 * a ListAdapter.
 */
package mark.via.settings.search;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import adapter.ListAdapter;
import items.SettingItem;
import items.SwitchItem;

/**
 * Brings the row a settings search opened a screen for into view and flashes it, once the list
 * holds that row.
 */
public final class SettingsSearchLocator {
    private SettingsSearchLocator() {
    }

    public static void attach(Fragment fragment, RecyclerView recyclerView) {
        Bundle args = fragment.getArguments();
        if (args == null || !args.containsKey(SearchEntry.KEY_TARGET)) {
            return;
        }
        int target = args.getInt(SearchEntry.KEY_TARGET);
        Runnable locate = new Runnable() {
            @Override
            public void run() {
                // Checked again inside because the layout listener keeps calling this runnable
                // after a hit.
                if (!args.containsKey(SearchEntry.KEY_TARGET)) {
                    return;
                }
                int position = findPosition(recyclerView.getAdapter(), target);
                if (position < 0) {
                    return;
                }
                args.remove(SearchEntry.KEY_TARGET);
                recyclerView.scrollToPosition(position);
                // Posted so the holder is looked up after the scroll has laid out and bound the
                // row; a holder that is still null is not flashed.
                recyclerView.post(() -> {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        View row = holder.itemView;
                        // The pressed state shows the row's pressed highlight, and the delayed
                        // call clears it after 800 ms.
                        row.setPressed(true);
                        row.postDelayed(() -> row.setPressed(false), 800);
                    }
                });
            }
        };
        recyclerView.post(locate);
        recyclerView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> locate.run());
    }

    /**
     * Returns the first matching index, or -1 for any other adapter or when no row has the id.
     */
    static int findPosition(RecyclerView.Adapter<?> adapter, int target) {
        if (!(adapter instanceof ListAdapter)) {
            return -1;
        }
        List items = ((ListAdapter) adapter).getItems();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if ((item instanceof SettingItem && ((SettingItem) item).getId() == target)
                    || (item instanceof SwitchItem && ((SwitchItem) item).getId() == target)) {
                return i;
            }
        }
        return -1;
    }
}

package app.chat;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import autodispose2.r_2;

import items.ChoiceItem;
import items.ChoiceItemBinder;
import items.ItemDiffCallback;

import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.widget.TitleBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import base.BaseFragment;

import core.AppRepository;

import logging.Logger;

import lifecycle.LifecycleBinding;

import dialog.DialogBuilder;

import graphics.IconFactory;

import prefs.AppPrefs;

import x6.q_2;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

import adapter.BaseBinder;
import adapter.MultiItemAdapter;

import ui.RecyclerStyles;
import app.util.TitleHelper;

import data.ChatConfig;
import data.ChatConfigStore;
import data.ChatRepository;

/**
 * Lists the chat configs below a fixed "none" row; a tap selects a config, and a long press offers
 * edit or delete.
 */
public class ChoiceListFragment extends BaseFragment {
    // Item ids are the hash codes of the config keys; this maps them back.
    public final Map<Integer, String> keysByHash = new HashMap<>();

    public AppPrefs prefs;
    public ChatRepository repository;
    public MultiItemAdapter adapter;
    public String selectedKey = null;

    @Override
    public void V1(View view, Bundle savedInstanceState) {
        super.V1(view, savedInstanceState);

        prefs = AppRepository.prefs();
        repository = AppRepository.repository();

        recyclerView.setLayoutManager(new LinearLayoutManager(G()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        RecyclerStyles.apply(recyclerView);

        adapter = new MultiItemAdapter(Collections.emptyList());
        BaseBinder binder = new ChoiceItemBinder();
        // The "none" row has id 0, so unless a key hashes to 0 the lookup gives null and the
        // selection is cleared.
        binder.setOnItemClickListener((v, i, item) -> selectItem(keysByHash.get(((ChoiceItem) item).getId())));
        binder.setOnItemLongClickListener((v, i, item) -> {
            // The "none" entry at the top has no menu.
            if (i == 0) return false;
            int id = ((ChoiceItem) item).getId();
            String key = keysByHash.get(id);
            final String[] items = new String[]{X0(ResourceIds.edit), X0(ResourceIds.delete)};
            DialogBuilder.with(G()).setItems(items, (v1, v2, i1, l1) -> {
                // Index 0 is edit and 1 is delete, in the order of the items array above.
                if (i1 == 0) {
                    showEditor(key);
                } else {
                    deleteItem(key);
                }
            }).showAsPopup(v);
            return true;
        });
        adapter.register(ChoiceItem.class, binder);
        recyclerView.setAdapter(adapter);

        loadItems();
    }

    @Override
    public void onSetupToolbar(TitleBar toolbar) {
        super.onSetupToolbar(toolbar);

        TitleHelper.setTitleFromRes(toolbar, ResourceIds.chatSelection);
        toolbar.addAction(new TitleBar.Action(1, 1, IconFactory.create(G(), DrawableIds.add, ResourceIds.addIconTint), X0(ResourceIds.add)), v -> showEditor(null));
    }


    private List<ChoiceItem> buildItems(List<ChatConfig> list) {
        List<ChoiceItem> result = new ArrayList<>();
        // Rebuilt on every load so that ids from an older list no longer resolve to a key.
        keysByHash.clear();

        // Stays true when no key equals selectedKey, including when selectedKey is null.
        boolean selectedNone = true;
        for (ChatConfig chat : list) {
            int id = chat.getKey().hashCode();
            keysByHash.put(id, chat.getKey());

            boolean selected = chat.getKey().equals(selectedKey);
            if (selected) {
                selectedNone = false;
            }

            result.add(new ChoiceItem(id, chat.getName(), selected));
        }

        // Inserted after the loop at index 0; the long-press handler relies on "none" being first.
        ChoiceItem item = new ChoiceItem(0, X0(ResourceIds.none), selectedNone);
        result.add(0, item);

        // The stored key no longer matches any config.
        if (selectedNone && selectedKey != null) {
            // Only the in-memory value is reset; the stored preference is not written here.
            selectedKey = null;
        }

        return result;
    }

    private void loadItems() {
        ((r_2) q_2.f(() -> repository.list())
                .k(g7.a_2.c())
                .i(w6.b_2.b())
                .l(LifecycleBinding.bind(b1())))
                .a(result -> {
                    // Read before buildItems, which compares against it and may reset it.
                    selectedKey = prefs.getSelectedKey();
                    showItems(buildItems((List<ChatConfig>) result));
                }, throwable -> Logger.error((Throwable) throwable));
    }

    private void showItems(List<ChoiceItem> items) {
        // The diff must be taken against the old items before setItems replaces them.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diffResult.dispatchUpdatesTo(adapter);
    }


    public final void deleteItem(final String key) {
        ((r_2) q_2.f(() -> repository.delete(key))
                .k(g7.a_2.c())
                .i(w6.b_2.b())
                .l(LifecycleBinding.bind(b1())))
                .a(result -> {
                    if (key.equals(selectedKey)) {
                        // Removing the selected config also stores a null selection, and
                        // selectItem reloads the list.
                        selectItem(null);
                    } else {
                        loadItems();
                    }
                }, throwable -> Logger.error((Throwable) throwable));
    }

    /**
     * A null key means adding a new config. The list reloads only when the result bundle carries a
     * non-null "id".
     */
    public final void showEditor(String key) {
        L0().z1("result", this, (requestKey, bundle) -> {
            if (bundle.getString("id") != null) {
                loadItems();
            }
            L0().x("result");
        });

        if (key != null) {
            FragmentUtils.startWithArguments(this, ChatConfigFragment.class, ChatConfigFragment.newArguments(key), null);
            return;
        }

        final String[] keys = ChatConfigStore.keys();
        // With no stored keys the editor opens blank; otherwise the user picks one of them first.
        if (keys.length == 0) {
            FragmentUtils.startWithArguments(this, ChatConfigFragment.class, ChatConfigFragment.newArguments(null), null);
            return;
        }

        final String[] items = new String[keys.length];
        for (int i = 0; i < keys.length; ++i) {
            ChatConfig chat = ChatConfigStore.get(keys[i]);
            // Falls back to the unnamed label when the store has no config for a key.
            items[i] = chat == null ? X0(ResourceIds.unnamed) : chat.getName();
        }

        DialogBuilder.with(G()).setTitle(ResourceIds.add).setItems(items, (v, v1, i, l) -> {
            FragmentUtils.startWithArguments(this, ChatConfigFragment.class, ChatConfigFragment.newArguments(keys[i]), null);
        }).show();
    }

    public final void selectItem(final String key) {
        boolean same;
        if (key == null) {
            // Null and empty stored keys both count as "none", so choosing "none" again does
            // nothing.
            same = selectedKey == null || selectedKey.isEmpty();
        } else {
            same = key.equals(selectedKey);
        }
        if (same) return;

        prefs.setSelectedKey(key);
        loadItems();
    }
}

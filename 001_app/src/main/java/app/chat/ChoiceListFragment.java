/*
 * Shows a selectable list of provider configs with a leading "none" entry, and stores the chosen
 * config key in preferences. Configs are loaded off the main thread from the provider repository.
 * buildItems turns them into rows whose ids are the key hash codes, and showItems diffs those rows
 * into the adapter. A click selects a row, a long click on a config offers edit or delete, and the
 * title bar's add action opens the editor, first offering a preset picker when presets exist.
 * Selection, deletion and a saved editor result all refresh the list through loadItems, which
 * rereads the selected key from preferences before building rows.
 */
package app.chat;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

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

import repository.AppRepository;

import logging.Logger;

import rx.LifecycleScopes;

import executor.TaskExecutor;

import io.reactivex.rxjava3.core.Single;

import mainthread.UiSchedulers;

import dialog.DialogBuilder;

import icons.IconLoader;

import prefs.AppPrefs;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

import adapter.BaseBinder;
import adapter.ListAdapter;

import util.ViewStyles;
import app.util.TitleHelper;

import llm.ProviderConfig;
import llm.ProviderHelper;
import llm.ProviderRepository;

public class ChoiceListFragment extends BaseFragment {
    // Item ids are the hash codes of the config keys; this maps them back.
    public final Map<Integer, String> keysByHash = new HashMap<>();

    public AppPrefs prefs;
    public ProviderRepository repository;
    public ListAdapter adapter;
    /**
     * Reread from preferences on every load; null marks the "none" row as selected, and buildItems
     * resets it to null when no config matches it.
     */
    public String selectedKey = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prefs = AppRepository.prefs();
        repository = AppRepository.providers();

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ViewStyles.styleList(recyclerView);

        adapter = new ListAdapter(Collections.emptyList());
        BaseBinder binder = new ChoiceItemBinder();
        // The "none" row has id 0, which keysByHash normally lacks, so get returns null and
        // selectItem clears the selection.
        binder.setOnItemClickListener((v, i, item) -> selectItem(keysByHash.get(((ChoiceItem) item).getId())));
        binder.setOnItemLongClickListener((v, i, item) -> {
            // The "none" entry at the top has no menu.
            if (i == 0) return false;
            int id = ((ChoiceItem) item).getId();
            String key = keysByHash.get(id);
            final String[] items = new String[]{getString(ResourceIds.edit), getString(ResourceIds.delete)};
            // Popup index 0 is edit and any other index is delete, matching the order of the items
            // array above.
            DialogBuilder.with(requireContext()).setItems(items, (parent, itemView, which, rowId) -> {
                if (which == 0) {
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
    public void onSetupTitleBar(TitleBar toolbar) {
        super.onSetupTitleBar(toolbar);

        TitleHelper.setTitleFromRes(toolbar, ResourceIds.chatSelection);
        toolbar.addAction(new TitleBar.Action(1, 1, IconLoader.load(requireContext(), DrawableIds.add, ResourceIds.addIconTint), getString(ResourceIds.add)), v -> showEditor(null));
    }


    /**
     * keysByHash is cleared and refilled here, so the map holds only the rows being built; two
     * keys with equal hash codes would share one entry, with the later key winning.
     */
    private List<ChoiceItem> buildItems(List<ProviderConfig> list) {
        List<ChoiceItem> result = new ArrayList<>();
        keysByHash.clear();

        boolean selectedNone = true;
        for (ProviderConfig chat : list) {
            int id = chat.getId().hashCode();
            keysByHash.put(id, chat.getId());

            boolean selected = chat.getId().equals(selectedKey);
            if (selected) {
                selectedNone = false;
            }

            result.add(new ChoiceItem(id, chat.getName(), selected));
        }

        // The "none" row is inserted at position 0 after the loop and is checked only when no
        // config matched; for example, configs [a, b] with selectedKey "c" give rows [none
        // (checked), a, b].
        ChoiceItem item = new ChoiceItem(0, getString(ResourceIds.none), selectedNone);
        result.add(0, item);

        // The stored key no longer matches any config.
        if (selectedNone && selectedKey != null) {
            selectedKey = null;
        }

        return result;
    }

    private void loadItems() {
        // repository.list runs on the io executor, the result is delivered on the main thread, and
        // the subscription is tied to the view's lifecycle owner.
        Single.fromCallable(() -> repository.list())
                .subscribeOn(TaskExecutor.io())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(result -> {
                    // Read on each load so that a key written by selectItem is shown as checked.
                    selectedKey = prefs.getSelectedKey();
                    showItems(buildItems(result));
                }, throwable -> Logger.error(throwable));
    }

    private void showItems(List<ChoiceItem> items) {
        // The diff is computed against the old items before setItems replaces them; in the other
        // order the new list would be diffed against itself.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diffResult.dispatchUpdatesTo(adapter);
    }


    /**
     * Deleting the selected config goes through selectItem(null), which stores null and reloads;
     * any other deletion only reloads.
     */
    public final void deleteItem(final String key) {
        Single.fromCallable(() -> repository.delete(key))
                .subscribeOn(TaskExecutor.io())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(result -> {
                    if (key.equals(selectedKey)) {
                        selectItem(null);
                    } else {
                        loadItems();
                    }
                }, throwable -> Logger.error(throwable));
    }

    public final void showEditor(String key) {
        // The listener is registered before the editor opens and removes itself after the first
        // result; a result without an "id" string leaves the list unchanged.
        getParentFragmentManager().setFragmentResultListener("result", this, (requestKey, bundle) -> {
            if (bundle.getString("id") != null) {
                loadItems();
            }
            getParentFragmentManager().clearFragmentResultListener("result");
        });

        if (key != null) {
            FragmentUtils.open(this, ChatConfigFragment.class, ChatConfigFragment.newArguments(key));
            return;
        }

        // With no preset keys the editor opens with null arguments; otherwise the user first picks
        // a preset, labelled by findPreset's name or by the unnamed string when no preset is
        // found.
        final String[] keys = ProviderHelper.keys();
        if (keys.length == 0) {
            FragmentUtils.open(this, ChatConfigFragment.class, ChatConfigFragment.newArguments(null));
            return;
        }

        final String[] items = new String[keys.length];
        for (int i = 0; i < keys.length; ++i) {
            ProviderConfig chat = ProviderHelper.findPreset(keys[i]);
            items[i] = chat == null ? getString(ResourceIds.unnamed) : chat.getName();
        }

        DialogBuilder.with(requireContext()).setTitle(ResourceIds.add).setItems(items, (parent, itemView, which, id) -> {
            FragmentUtils.open(this, ChatConfigFragment.class, ChatConfigFragment.newArguments(keys[which]));
        }).show();
    }

    /**
     * A null key counts as equal to both a null and an empty stored key, so clearing an already
     * clear selection writes nothing; any real change is saved and the list is reloaded.
     */
    public final void selectItem(final String key) {
        boolean same;
        if (key == null) {
            same = selectedKey == null || selectedKey.isEmpty();
        } else {
            same = key.equals(selectedKey);
        }
        if (same) return;

        prefs.setSelectedKey(key);
        loadItems();
    }
}

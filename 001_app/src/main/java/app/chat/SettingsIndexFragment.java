/*
 * Shows the chat settings index: one row naming the currently selected config and one row leading
 * to more settings, plus a static search index for the same two entries. refresh first shows the
 * rows with the "none" label. When preferences hold a selected key, it then looks that config up
 * off the main thread and redraws the rows with its name. Refresh runs when the view is created
 * and each time the fragment becomes visible again, so a selection changed in the choice list is
 * picked up.
 */
package app.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import items.HeaderBinder;
import items.HeaderItem;
import items.ItemDiffCallback;
import items.SettingItem;
import items.SettingItemBinder;

import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.widget.TitleBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.via.settings.search.SearchIndexBuilder;
import mark.via.settings.search.SettingsSearchLocator;

import base.BaseFragment;

import repository.AppRepository;

import rx.LifecycleScopes;

import executor.TaskExecutor;

import io.reactivex.rxjava3.core.Single;

import mainthread.UiSchedulers;

import prefs.AppPrefs;

import java.util.Optional;

import app.resources.ResourceIds;

import adapter.BaseBinder;
import adapter.ListAdapter;

import util.ViewStyles;
import app.util.TitleHelper;

import llm.ProviderConfig;
import llm.ProviderRepository;

import logging.Logger;

public class SettingsIndexFragment extends BaseFragment {
    public AppPrefs prefs;
    public ProviderRepository repository;
    public ListAdapter adapter;

    /**
     * Called when the fragment is hidden or shown; only showing triggers a refresh.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refresh();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prefs = AppRepository.prefs();
        repository = AppRepository.providers();

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ViewStyles.styleList(recyclerView);
        adapter = new ListAdapter(Collections.emptyList());
        adapter.register(HeaderItem.class, new HeaderBinder());
        BaseBinder binder = new SettingItemBinder();
        binder.setOnItemClickListener((v, i, item) -> {
            int id = ((SettingItem) item).getId();
            // Ids 1 and 2 match the ids given in buildEntries and buildIndex; any other id does
            // nothing.
            if (id == 1) {
                FragmentUtils.open(this, ChoiceListFragment.class);
            } else if (id == 2) {
                FragmentUtils.open(this, MoreSettingsFragment.class);
            }
        });
        adapter.register(SettingItem.class, binder);
        recyclerView.setAdapter(adapter);

        SettingsSearchLocator.attach(this, recyclerView);

        refresh();
    }

    @Override
    public void onSetupTitleBar(TitleBar toolbar) {
        super.onSetupTitleBar(toolbar);

        TitleHelper.setTitleFromRes(toolbar, ResourceIds.chatSettings);
    }


    public final List<SettingItem> buildEntries(ProviderConfig chat) {
        List<SettingItem> result = new ArrayList<>();

        // A null config, meaning there is no selection or the lookup found nothing, shows the
        // "none" label.
        String name = chat == null ? getString(ResourceIds.none) : chat.getName();
        result.add(new SettingItem(1, getString(ResourceIds.chatSelection), name));
        result.add(new SettingItem(2, getString(ResourceIds.moreSettings)));

        return result;
    }

    private void showItems(List<SettingItem> items) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diffResult.dispatchUpdatesTo(adapter);
    }

    private void refresh() {
        // The placeholder rows appear at once, so the list is never empty while the lookup runs;
        // they stay as shown when no key is stored.
        showItems(buildEntries(null));

        String key = prefs.getSelectedKey();
        if (key == null || key.isEmpty()) return;

        // The result is wrapped in Optional because an RxJava Single cannot emit null; an unknown
        // key gives an empty Optional and the row shows "none".
        Single.fromCallable(() -> Optional.ofNullable(repository.get(key)))
                .subscribeOn(TaskExecutor.io())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(result -> showItems(buildEntries(result.orElse(null))),
                        throwable -> Logger.error(throwable));
    }

    /**
     * Registers search entries with the same ids 1 and 2 as the rows from buildEntries, under the
     * title path settings, then chat settings.
     */
    public static List buildIndex(Context context) {
        int[] path = new int[]{
                ResourceIds.settings,
                ResourceIds.chatSettings
        };

        SearchIndexBuilder catalog = new SearchIndexBuilder(context, SettingsIndexFragment.class, path);
        catalog.add(1, ResourceIds.chatSelection);
        catalog.add(2, ResourceIds.moreSettings);

        return catalog.build();
    }
}

package app.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import autodispose2.r_2;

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

import core.AppRepository;

import lifecycle.LifecycleBinding;

import prefs.AppPrefs;

import x6.q_2;

import util.Optional;

import app.resources.ResourceIds;

import adapter.BaseBinder;
import adapter.MultiItemAdapter;

import ui.RecyclerStyles;
import app.util.TitleHelper;

import data.ChatConfig;
import data.ChatRepository;

import logging.Logger;

/**
 * Top chat settings page, with the current selection and a link to more settings.
 */
public class SettingsIndexFragment extends BaseFragment {
    public AppPrefs prefs;
    public ChatRepository repository;
    public MultiItemAdapter adapter;

    @Override
    public void G1(boolean hidden) {
        super.G1(hidden);
        // Refreshes on each call with hidden false, so the summary shows a selection changed on
        // the choice page.
        if (!hidden) {
            refresh();
        }
    }

    @Override
    public void V1(View view, Bundle savedInstanceState) {
        super.V1(view, savedInstanceState);

        prefs = AppRepository.prefs();
        repository = AppRepository.repository();

        recyclerView.setLayoutManager(new LinearLayoutManager(G()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        RecyclerStyles.apply(recyclerView);
        adapter = new MultiItemAdapter(Collections.emptyList());
        adapter.register(HeaderItem.class, new HeaderBinder());
        BaseBinder binder = new SettingItemBinder();
        binder.setOnItemClickListener((v, i, item) -> {
            int id = ((SettingItem) item).getId();
            // Ids 1 and 2 must match those used in buildEntries and buildIndex.
            if (id == 1) {
                FragmentUtils.start(this, ChoiceListFragment.class);
            } else if (id == 2) {
                FragmentUtils.start(this, MoreSettingsFragment.class);
            }
        });
        adapter.register(SettingItem.class, binder);
        recyclerView.setAdapter(adapter);

        SettingsSearchLocator.attach(this, recyclerView);

        refresh();
    }

    @Override
    public void onSetupToolbar(TitleBar toolbar) {
        super.onSetupToolbar(toolbar);

        TitleHelper.setTitleFromRes(toolbar, ResourceIds.chatSettings);
    }


    public final List<SettingItem> buildEntries(ChatConfig chat) {
        List<SettingItem> result = new ArrayList<>();

        // A null config is shown as "none".
        String name = chat == null ? X0(ResourceIds.none) : chat.getName();
        result.add(new SettingItem(1, X0(ResourceIds.chatSelection), name));
        result.add(new SettingItem(2, X0(ResourceIds.moreSettings)));

        return result;
    }

    private void showItems(List<SettingItem> items) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diffResult.dispatchUpdatesTo(adapter);
    }

    private void refresh() {
        // Shows "none" at once; with a null or empty key nothing more runs, otherwise the name
        // replaces it once the lookup ends.
        showItems(buildEntries(null));

        String key = prefs.getSelectedKey();
        if (key == null || key.isEmpty()) return;

        ((r_2) q_2.f(() -> Optional.of(repository.find(key)))
                .k(g7.a_2.c())
                .i(w6.b_2.b())
                .l(LifecycleBinding.bind(b1())))
                .a(result -> showItems(buildEntries((ChatConfig) ((Optional) result).get())),
                        throwable -> Logger.error((Throwable) throwable));
    }

    public static List buildIndex(Context context) {
        // Titles from the root settings page down to this one.
        int[] path = new int[]{
                ResourceIds.settings,
                ResourceIds.chatSettings
        };

        SearchIndexBuilder catalog = new SearchIndexBuilder(context, SettingsIndexFragment.class, path);
        // Entry ids are kept equal to the SettingItem ids in buildEntries.
        catalog.add(1, ResourceIds.chatSelection);
        catalog.add(2, ResourceIds.moreSettings);

        return catalog.build();
    }
}

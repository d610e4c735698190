/*
 * Builds the filter settings screen as switch and navigation rows and writes each toggle back to
 * the injected preferences. onAttach has the repository fill config and manager, onViewCreated
 * reads config to build rows 1 to 6, and the click handlers dispatch on the row id. createItems
 * gives the settings search the same ids 1 to 5, with the same sync condition as row 5, so a
 * search hit can be matched to its row. Row 2 only records that it changed, and onPause then hands
 * the new state to the filter store.
 */
package app.filter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import items.SettingItemBinder;
import items.SwitchBinder;
import items.SwitchItem;
import items.SettingItem;

import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import mark.via.settings.search.SettingsSearchLocator;
import mark.via.settings.search.SearchIndexBuilder;

import base.BaseFragment;

import app.features.SettingsProvider;

import app.resources.ResourceIds;

import adblock.FilterStore;

import prefs.AppConfig;
import prefs.AppPrefs;
import prefs.AppSettings;
import prefs.PrefsEditor;

import adapter.ListAdapter;

import app.util.BuildInfo;
import app.util.CertificateFormatter;
import app.util.DeviceHelper;
import app.util.FilterUtils;
import app.util.TitleHelper;
import executor.TaskExecutor;

import repository.AppRepository;

public class SettingsFragment extends BaseFragment {
    public ListAdapter adapter;
    public AppPrefs config;
    public FilterStore manager;
    public boolean changed = false;

    /**
     * True only when the build or device gate passes and the current settings also report sync as
     * available. Both createItems and onViewCreated call it, so the searchable entries and the
     * visible rows agree on whether row 5 exists.
     */
    public static boolean isSyncEnabled() {
        return (BuildInfo.isFeatureEnabled() || DeviceHelper.isSupported()) &&
                SettingsProvider.getSettings().getFeatures().isSyncAvailable();
    }

    public static List createItems(Context context) {
        int[] path = { ResourceIds.settingsTitle, ResourceIds.filterTitle };
        SearchIndexBuilder search = new SearchIndexBuilder(
                context,
                SettingsFragment.class,
                path
        );

        // These ids must match the row ids set in onViewCreated. Row 6 has no search entry.
        search.add(1, ResourceIds.filterTitle);
        search.add(2, ResourceIds.subscriptionFilterTitle);
        search.add(3, ResourceIds.customRulesTitle);
        search.add(4, ResourceIds.subscriptionsTitle);

        if (isSyncEnabled()) {
            search.add(5, ResourceIds.syncFilterTitle);
        }

        return search.build();
    }

    @Override
    public void onPause() {
        // The subscription filter state is pushed off the main thread, and only after row 2 was
        // toggled. This happens before super.onPause().
        if (changed) {
            // The lambda reads config when it runs, not when onPause runs, so it pushes whatever
            // value the preference holds at that moment.
            TaskExecutor.execute(() -> {
                manager.setFilterEnabled(config.isSubscriptionFilterEnabled());
            });
        }

        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List items = new ArrayList();
        // Row 1's checked state comes from the filter config, and its summary below depends on it.
        boolean syncEnabled = config.getFilterConfig().isEnabled();
        boolean syncAllowed = SettingsProvider.getSettings().getFeatures().isSyncAvailable();

        // Row 1's summary is either the disabled text or the status text filled with the rule
        // count and the formatted last update time. onItemClick rebuilds the same text when row 1
        // is toggled, so the two places must stay in step.
        String syncSummary;
        if (!syncEnabled) {
            syncSummary = getString(ResourceIds.filterDisabled);
        } else {
            String formattedDate = CertificateFormatter.formatTime(requireContext(), config.getLastUpdateTime());
            syncSummary = getString(ResourceIds.filterStatus, config.getRuleCount(), formattedDate);
        }

        items.add(new SwitchItem(1, getString(ResourceIds.filterTitle), syncSummary, syncEnabled));
        items.add(new SwitchItem(2, getString(ResourceIds.subscriptionFilterTitle), getString(ResourceIds.subscriptionFilterSummary), config.isSubscriptionFilterEnabled()));
        items.add(new SettingItem(3, getString(ResourceIds.customRulesTitle), getString(ResourceIds.customRulesSummary)));
        items.add(new SettingItem(4, getString(ResourceIds.subscriptionsTitle), getString(ResourceIds.subscriptionsSummary)));

        // Row 5 is added only when isSyncEnabled() holds. It starts checked only when sync is
        // available and FilterUtils reports it enabled.
        if (isSyncEnabled()) {
            boolean enabled = config.getFilterConfig().isLocked();
            SwitchItem item = new SwitchItem(5, getString(ResourceIds.syncFilterTitle), getString(ResourceIds.syncFilterSummary), syncAllowed && FilterUtils.isEnabled());

            // The switch is greyed out only when the filter config is locked and sync is
            // available; otherwise it can be toggled.
            item.setEnabled(!enabled || !syncAllowed);
            items.add(item);
        }

        // The built-in translator (script -101): its panel on pages.
        items.add(new SwitchItem(6, getString(ResourceIds.PANEL_TITLE), FilterUtils.getSettings().getScriptStore().getFlag(-101)));
        adapter = new ListAdapter(items);

        SettingItemBinder binder = new SettingItemBinder((binderView, index, item) -> {
            onNavClick(binderView, index, (SettingItem) item);
        });

        adapter.register(SettingItem.class, binder);

        SwitchBinder switchBinder = new SwitchBinder((binderView, index, item) -> {
            onItemClick(binderView, index, (SwitchItem) item);
        });

        adapter.register(SwitchItem.class, switchBinder);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // With no item animator, notifyItemChanged redraws a toggled row in place instead of
        // cross-fading it.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        SettingsSearchLocator.attach(this, recyclerView);
    }

    @Override
    public void onSetupTitleBar(TitleBar builder) {
        super.onSetupTitleBar(builder);
        TitleHelper.setTitleFromRes(builder, ResourceIds.filterTitle);
    }

    /**
     * Each branch flips the row's checked flag first, then persists that new value and redraws the
     * row. Ids other than 1, 2, 5 and 6 are ignored.
     */
    public final void onItemClick(View view, int index, SwitchItem item) {
        int id = item.getId();

        if (id != 1) {
            if (id == 2) {
                // Tells onPause() to push the new state to the repository.
                changed = true;
                item.setChecked(!item.isChecked());
                config.setSubscriptionFilterEnabled(item.isChecked());
                adapter.notifyItemChanged(index);
            } else if (id == 5) {
                // The sync settings are read, changed and written back as a whole, and FilterUtils
                // then receives the editor's resulting state.
                PrefsEditor editor = config.getSyncSettings();
                item.setChecked(!item.isChecked());
                editor.setFilterSync(item.isChecked());
                config.setSyncSettings(editor);
                FilterUtils.setEnabled(requireActivity(), editor.getState(), false);

                adapter.notifyItemChanged(index);
            } else if (id == 6) {
                item.setChecked(!item.isChecked());
                FilterUtils.setEnabledForMode(requireActivity(), item.isChecked());
                adapter.notifyItemChanged(index);
            }
        } else {
            // For row 1, the filter config is read, toggled and stored back, and the global
            // settings are flagged as changed.
            AppConfig syncConfig = config.getFilterConfig();

            item.setChecked(!item.isChecked());
            syncConfig.setEnabled(item.isChecked());
            config.setFilterConfig(syncConfig);
            AppSettings.getInstance().setChanged(true);

            // The summary is rebuilt the same way as in onViewCreated, so the row shows the
            // current count and update time right after it is enabled.
            if (item.isChecked()) {
                String formattedDate = CertificateFormatter.formatTime(requireContext(), config.getLastUpdateTime());
                String summary = getString(ResourceIds.filterStatus, config.getRuleCount(), formattedDate);
                item.setSummary(summary);
            } else {
                item.setSummary(getString(ResourceIds.filterDisabled));
            }

            adapter.notifyItemChanged(index);
        }
    }

    /**
     * On navigation rows, id 3 opens the rule editor screen and id 4 opens the subscriptions
     * screen; any other id does nothing.
     */
    public final void onNavClick(View view, int index, SettingItem item) {
        int id = item.getId();

        if (id == 3) {
            FragmentUtils.open(this, FilterEditorFragment.class);
        } else if (id == 4) {
            FragmentUtils.open(this, SubscriptionsFragment.class);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Android calls onAttach before onViewCreated, so whatever is injected here is already in
        // place when the rows are built.
        AppRepository.from(context).injectSettings(this);
    }
}

/*
 * Adds a two-button bar to the bottom end of the browser's root view. One button closes the
 * current tab and, when it had a real URL, stores that URL and its title as a closed tab on a
 * background executor; the other opens ClosedTabsFragment. attach must run after the fragment's
 * view exists, because the "restore_tabs" listener is tied to the view lifecycle owner. When that
 * result arrives, restore looks up the chosen ids off the main thread and gives the tabs to the
 * TabManager on the main thread.
 */
package mark.via.browser;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import browser.tab.BundleTab;
import browser.tab.Tab;

import androidx.core.util.Pair;

import com.valmeno.support.utils.FragmentUtils;

import executor.TaskExecutor;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;

import logging.Logger;

import mainthread.UiSchedulers;

import mark.via.R;

import repository.AppRepository;

import rx.LifecycleScopes;

import unnamed.TabManager;

/**
 * The browser's closed-tabs entry: a bar to close the current tab (which is recorded among the
 * closed tabs) and to open the closed-tabs screen, whose "restore_tabs" result reopens tabs.
 */
public class ClosedTabsController {
    private final BrowserFragment fragment;
    private final TabManager tabManager;

    public ClosedTabsController(BrowserFragment fragment, TabManager tabManager) {
        this.fragment = fragment;
        this.tabManager = tabManager;
    }

    public void attach(ViewGroup root) {
        var context = root.getContext();
        var bar = new LinearLayout(context);
        bar.addView(button(root, R.id.tabs_close_button, R.string.tabs_close));
        bar.addView(button(root, R.id.tabs_closed_button, R.string.tabs_closed));
        // The click listeners are found through the ids that button set, so the two ids must
        // differ within the bar.
        bar.findViewById(R.id.tabs_close_button).setOnClickListener(v -> closeTab());
        bar.findViewById(R.id.tabs_closed_button).setOnClickListener(v ->
                FragmentUtils.open(fragment, ClosedTabsFragment.class));
        // -2 is WRAP_CONTENT for both width and height, so the bar takes only the buttons' size in
        // the bottom end corner.
        root.addView(bar, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END));
        // The closed-tabs screen must set its result on this same parent fragment manager under
        // "restore_tabs". Setting a listener again for that key replaces the old one. The listener
        // stops receiving results once the view is destroyed.
        fragment.getParentFragmentManager().setFragmentResultListener("restore_tabs",
                fragment.getViewLifecycleOwner(), (key, result) -> restore(result));
    }

    private static TextView button(ViewGroup root, int id, int text) {
        var button = new TextView(root.getContext());
        button.setId(id);
        button.setText(text);
        // 12dp in pixels, for example 12 × 2.75 density gives 33 px on every side.
        int pad = (int) (12 * root.getResources().getDisplayMetrics().density);
        button.setPadding(pad, pad, pad, pad);
        return button;
    }

    /**
     * Closes the current tab and records it among the closed tabs.
     */
    public void closeTab() {
        Tab tab = tabManager.closeCurrent();
        // The tab is still closed in these cases; only tabs with a real, non-blank URL are
        // recorded.
        if (tab == null || tab.getUrl() == null || BrowserFragment.BLANK_URL.equals(tab.getUrl())) {
            return;
        }
        // Only a BundleTab carries a title; any other tab is stored with a null title.
        var title = tab instanceof BundleTab ? ((BundleTab) tab).getTitle() : null;
        TaskExecutor.execute(() -> AppRepository.getInstance().closedTabs().add(tab.getUrl(), title));
    }

    /**
     * Reopens the tabs with the given ids in the background, and the selected one as current.
     */
    public void restore(Bundle result) {
        // "tabs" holds the closed-tab ids to reopen and "selected" the one that should become
        // current.
        var ids = result.getStringArray("tabs");
        var selected = result.getString("selected");
        if (ids == null) {
            return;
        }
        Single.fromCallable(() -> {
            var repository = AppRepository.getInstance().closedTabs();
            var tabs = new ArrayList<Tab>();
            // An empty string means nothing to open; it stays empty if selected is null, not among
            // ids, or its record is gone.
            String current = "";
            for (var id : ids) {
                var item = repository.get(id);
                // Ids whose records no longer exist are skipped silently.
                if (item == null) {
                    continue;
                }
                // With ids [a, b, c] and selected b, tabs holds a and c in that order, and b's URL
                // comes back separately so it can be opened as the current tab.
                if (id.equals(selected)) {
                    current = item.getUrl();
                } else {
                    tabs.add(BundleTab.of(item.getUrl(), item.getTitle()));
                }
            }
            return new Pair<>(tabs, current);
        }).subscribeOn(TaskExecutor.io()).observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(fragment))
                .subscribe(pair -> {
                    // This runs on the main thread. A failed lookup goes to Logger.error, and then
                    // no tabs are added.
                    tabManager.addTabs(pair.first, 0);
                    if (!pair.second.isEmpty()) {
                        tabManager.open(pair.second);
                    }
                }, Logger::error);
    }
}

/*
 * Shows the repository's closed tabs in a searchable list sorted by closed time, largest first,
 * and lets each row be restored, opened, deleted, copied or shared. onViewCreated wires the search
 * field, action bar, divider and adapter. Then loadTabs or searchTabs fetch items on a background
 * scheduler and hand them to showTabs on the main thread, and requestId lets only the latest fetch
 * reach the list. onPause saves the query and scroll position to StateCache. onViewCreated reads
 * the query back, and the first showTabs reads the scroll position. tabUrls and selectedUrl
 * collect the user's picks, which onDestroy posts as the "restore_tabs" fragment result under the
 * keys "tabs" and "selected".
 */
package mark.via.browser;

import app.url.UrlParser;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.BaseBinder;
import adapter.ListAdapter;

import base.BaseFragment;

import app.util.TitleHelper;

import cache.StateCache;

import com.valmeno.support.utils.ColorUtils;
import com.valmeno.support.utils.DrawableUtils;
import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.utils.SortKeys;
import com.valmeno.support.utils.Toasts;
import com.valmeno.support.widget.ActionBarView;
import com.valmeno.support.widget.TitleBar;

import com.jakewharton.rxbinding4.widget.RxTextView;

import decoration.DividerDecoration;

import holder.BaseViewHolder;

import executor.TaskExecutor;

import icons.IconLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import builder.ViewBuilder;

import io.reactivex.rxjava3.core.Single;

import logging.Logger;

import mainthread.UiSchedulers;

import mark.via.common.widget.SearchListView;

import popup.ListPopup;

import recycler.ListItemView;

import repository.AppRepository;

import rx.LifecycleScopes;

import app.resources.DrawableIds;
import app.resources.MenuIds;
import app.resources.ResourceIds;
import app.resources.ThemeAttrIds;

import rows.TabSection;

import selection.SelectionTracker;
import selection.TabAdapterListener;

import app.settings.SettingsSearchFragment;


import tabs.TabItem;
import tabs.TabRepository;


import util.FaviconLoader;
import util.ImageLoader;
import util.IntentUtils;
import util.ViewStyles;

/**
 * Lists closed tabs, newest first. The user can restore, delete, copy or share them, and restored
 * ids are reported to the parent in onDestroy.
 */
public class ClosedTabsFragment extends BaseFragment {

    /**
     * TabsFragmentBinder.setRepository assigns this field; every load, search, delete and clear
     * reads it.
     */
    public TabRepository repository;
    public View contentView;
    public RecyclerView recyclerView;
    public SearchListView searchBar;
    public EditText searchInput;
    public ActionBarView actionBar;
    public ActionBarView.ActionItem clearAction;
    public ActionBarView.ActionItem settingsAction;
    public Drawable defaultIcon;
    public ListAdapter adapter;
    /**
     * Starts as the immutable empty list; showTabs replaces it with the fetched list, which the
     * delete handler then shrinks by index in step with selection and the adapter.
     */
    public List<TabItem> tabs = Collections.emptyList();
    /**
     * Ids of tabs to restore, in restore order and with no duplicates. They are sent to the parent
     * in onDestroy.
     */
    public final List<String> tabUrls = new ArrayList<>();

    /**
     * Built in showTabs from the sorted tabs and each item's closed time; the divider asks it for
     * each row's section, so it must stay index-aligned with tabs.
     */
    public final SelectionTracker<Long, TabItem> selection = new SelectionTracker<>();
    /**
     * Last empty state pushed to the search bar and clear action; it starts false, so a first
     * empty result triggers an update but a first non-empty one does not.
     */
    public boolean isEmpty;
    /**
     * Set by the first showTabs, so the saved scroll position is applied once per fragment
     * instance, not on every reload or search.
     */
    public boolean isRestored;

    /**
     * Counts list loads and searches, so only the latest one is shown.
     */
    private int requestId;

    /**
     * Holds a tab id, not a URL, set by a tap or the Open menu item; it stays null when only
     * background restores were picked.
     */
    public String selectedUrl = null;

    /**
     * Called only from updateEmptyState when the empty state flips, so the clear action is
     * disabled exactly while the list is empty.
     */
    private void updateActions(boolean empty) {
        clearAction.setDisabled(empty);
        actionBar.refreshItem(clearAction);
    }

    /**
     * Linear search by id that returns -1 when the id is gone, so a delete result for a row no
     * longer shown changes nothing.
     */
    private int indexOfTab(String id) {
        for (int i = 0; i < tabs.size(); i++) {
            if (id.equals(tabs.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppRepository.from(requireContext()).inject(this);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // The whole screen is one SearchListView filling the parent; its recycler, container,
        // search field and bottom bar are kept in fields for the later callbacks.
        SearchListView search = (SearchListView) new ViewBuilder(new SearchListView(requireContext()), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)).build();
        // Search stays hidden until updateEmptyState sees items or a non-empty query.
        search.setSearchVisible(false);

        recyclerView = search.recyclerView;
        recyclerView.setHasFixedSize(true);

        contentView = search.recyclerContainer;
        searchInput = search.searchField;

        actionBar = search.bottomBar;
        // Clear starts enabled, matching isEmpty's initial false; updateActions disables it once a
        // load comes back empty.
        clearAction = new ActionBarView.ActionItem(MenuIds.CLEAR_ACTION, getString(ResourceIds.CLEAR));
        clearAction.setHighlighted(true);
        clearAction.setDisabled(false);
        settingsAction = new ActionBarView.ActionItem(MenuIds.SETTINGS_ACTION, getString(ResourceIds.SETTINGS));
        actionBar.addRightItem(settingsAction);
        actionBar.addLeftItem(clearAction);

        searchBar = search;

        return search;
    }

    /**
     * Returns early if the view or layout manager is not set yet, since the manager is only
     * attached in onViewCreated.
     */
    private void saveTabsState() {
        if (recyclerView == null || recyclerView.getLayoutManager() == null) {
            return;
        }
        // All state lives under one key with a ttl of 180. It is read back in onViewCreated and showTabs.
        StateCache.Editor editor = StateCache.edit().key("CLOSED_TABS_CACHE").ttl(180);
        if (searchInput != null) {
            editor.putString("query", searchInput.getText().toString());
        }
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Position and offset are written only when lm.getChildAt(0) returns a view. The query is written
        // either way.
        View firstItem = lm.getChildAt(0);
        if (firstItem != null) {
            // Saves the adapter position of the first attached child and its top in pixels; a
            // negative top means the row is partly scrolled off, and showTabs reproduces that with
            // scrollToPositionWithOffset.
            int firstAdapterPos = lm.getPosition(firstItem);
            int topOffset = firstItem.getTop();
            editor.putInt("position", firstAdapterPos).putInt("offset", topOffset);
        }
        editor.commit();
    }

    @Override
    public void onPause() {
        saveTabsState();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The saved query is put back before the textChanges subscription below, whose first
        // emission is the current text, so the first search uses the restored query.
        Bundle state = StateCache.getInstance().read("CLOSED_TABS_CACHE");
        if (state != null) {
            searchInput.setText(state.getString("query", ""));
        }

        // Text changes are debounced by 100 ms, an empty query reloads every tab through
        // searchTabs, and the subscription ends with the view's lifecycle.
        RxTextView.textChanges(searchInput).debounce(100, TimeUnit.MILLISECONDS)
                .observeOn(UiSchedulers.mainThread()).to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(query -> searchTabs(query.toString()), Logger::error);

        actionBar.setOnActionClickListener((v, action) -> {
            int id = action.getId();
            if (id == MenuIds.CLEAR_ACTION) {
                clearAllTabs();
            } else if (id == MenuIds.SETTINGS_ACTION) {
                FragmentUtils.open(this, SettingsSearchFragment.class);
            }
        });

        // Placeholder favicon tinted with the theme icon color and passed to ImageLoader.load for
        // every row.
        defaultIcon = IconLoader.load(requireContext(), DrawableIds.FAVICON_PLACEHOLDER, ResourceIds.ICON_TINT);
        DrawableUtils.tint(defaultIcon, ColorUtils.resolve(view.getContext(), ThemeAttrIds.ICON_COLOR));

        ViewStyles.styleList(recyclerView);
        ViewStyles.styleScrollView(recyclerView);

        selection.setListener(new TabAdapterListener(requireContext()));

        // The divider draws from each row's section in selection and also receives touches through
        // addOnItemTouchListener below.
        DividerDecoration divider = new DividerDecoration(requireContext(), selection::getSection);
        divider.setMode(1);
        divider.setColor(ColorUtils.resolve(requireContext(), ThemeAttrIds.DIVIDER_COLOR));
        recyclerView.addItemDecoration(divider);
        recyclerView.addOnItemTouchListener(divider);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        // Starts with an empty list; showTabs swaps in the real items.
        adapter = new ListAdapter(new ArrayList<>());

        BaseBinder<TabItem, BaseViewHolder> binder = new BaseBinder<TabItem, BaseViewHolder>() {
            @Override
            public View onCreateItemView(ViewGroup parent) {
                View view = new ListItemView(parent.getContext());
                ViewStyles.styleLabel((TextView) view.findViewById(ListItemView.SUMMARY));

                return view;
            }

            @Override
            public void onBindItem(BaseViewHolder holder, TabItem item, int position) {
                ImageView image = (ImageView) holder.getView(ListItemView.IMAGE);

                ImageLoader.load(image, FaviconLoader.getInstance().forUrl(requireContext(), item.getUrl()), defaultIcon);

                // Titles are cut to 256 by SortKeys.truncate, and an empty result falls back to
                // the Untitled string.
                String tabTitle = SortKeys.truncate(item.getTitle(), 256);
                if (SortKeys.isEmpty(tabTitle)) {
                    tabTitle = getString(ResourceIds.UNTITLED);
                }
                holder.setText(ListItemView.TITLE, tabTitle);
                holder.setText(ListItemView.SUMMARY, UrlParser.INSTANCE.toDisplayUrl(item.getUrl()));
            }
        };
        // A tap queues the tab for restore once, marks it as the one to select, then presses back
        // to leave the screen.
        binder.setOnItemClickListener((v, position, item) -> {
            if (!tabUrls.contains(item.getId())) {
                tabUrls.add(item.getId());
            }
            selectedUrl = item.getId();
            requireActivity().onBackPressed();
        });
        binder.setOnItemLongClickListener((v, position, item) -> {
            ListPopup.create(v.getContext())
                    .setItems(new String[]{getString(ResourceIds.OPEN_IN_BACKGROUND), getString(ResourceIds.OPEN),
                            getString(ResourceIds.DELETE), getString(ResourceIds.COPY_LINK), getString(ResourceIds.SHARE)},
                            (parent, menuView, which, id) -> {
                        // Remove then add keeps tabUrls free of duplicates and puts the latest
                        // pick last; for example, with [a, b], restoring a again gives [b, a].
                        if (which == 0 || which == 1) {
                            tabUrls.remove(item.getId());
                            tabUrls.add(item.getId());
                            if (which == 1) {
                                selectedUrl = item.getId();
                                requireActivity().onBackPressed();
                            } else {
                                Toasts.showToast(requireContext(), ResourceIds.TAB_RESTORED);
                            }
                        } else if (which == 2) {
                            // Deletes on the background scheduler; on success the row is looked up
                            // again by id, because positions may have changed between the menu and
                            // the result.
                            Single.fromCallable(() -> repository.delete(item.getId())).subscribeOn(TaskExecutor.background())
                                    .observeOn(UiSchedulers.mainThread()).to(LifecycleScopes.from(getViewLifecycleOwner())).subscribe(result -> {
                                        if ((Boolean) result) {
                                            int index = indexOfTab(item.getId());
                                            if (index < 0) {
                                                return;
                                            }
                                            // The section is read before removeAt, because after
                                            // the removal this index refers to the next row.
                                            TabSection section = selection.getSection(index);
                                            // selection, tabs and the adapter are all changed at
                                            // the same index, so the three stay aligned.
                                            selection.removeAt(index);
                                            tabs.remove(index);
                                            adapter.notifyItemRemoved(index);
                                            // The row above takes over the end of the section
                                            if (section.isLast()) {
                                                adapter.notifyItemChanged(index - 1, Boolean.FALSE);
                                            }
                                            // Search stays visible while a query is typed, even if
                                            // the last row is deleted.
                                            updateEmptyState(adapter.getItemCount() == 0);
                                        }
                                    }, Logger::error);
                        } else if (which == 3) {
                            Toasts.copyToClipboard(requireContext(), item.getUrl(), ResourceIds.LINK_COPIED);
                        } else if (which == 4) {
                            IntentUtils.share(requireContext(), item.getUrl());
                        }
                    })
                    .show(v);
            return true;
        });

        adapter.register(TabItem.class, binder);

        recyclerView.setAdapter(adapter);

        // First fetch; a restored non-empty query also runs searchTabs after the debounce, and
        // requestId drops this load's result if the search started later.
        loadTabs();
    }

    @Override
    public void onSetupTitleBar(TitleBar titleBar) {
        super.onSetupTitleBar(titleBar);
        TitleHelper.applyTitle(titleBar, getString(ResourceIds.CLOSED_TABS_TITLE));
    }

    private void loadTabs() {
        // Reads the repository off the main thread and shows the result on it, bound to the view's
        // lifecycle.
        final int request = ++requestId;
        Single.fromCallable(() -> repository.getAll()).subscribeOn(TaskExecutor.background()).observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(tabItems -> {
                    // The captured number must still be the latest; for example, this load takes
                    // 3, a search then takes 4, and this result is ignored.
                    if (request == requestId) {
                        showTabs((List<TabItem>) tabItems);
                    }
                }, Logger::error);
    }

    /**
     * Asks for confirmation first; once repository.clearAll returns true, the list is reloaded
     * from the repository rather than emptied locally.
     */
    public final void clearAllTabs() {
        Toasts.showConfirmDialog(requireContext(), ResourceIds.CLEAR, ResourceIds.CLEAR_CONFIRM, ((dialog, which) -> Single.fromCallable(() -> repository.clearAll())
                .subscribeOn(TaskExecutor.background()).observeOn(UiSchedulers.mainThread()).to(LifecycleScopes.from(getViewLifecycleOwner())).subscribe(result -> {
                    if ((Boolean) result) {
                        loadTabs();
                    }
                }, Logger::error)));
    }

    /**
     * A null or empty query means a full reload; otherwise 1024 is passed to repository.search,
     * and the same requestId check as in loadTabs applies.
     */
    public final void searchTabs(String query) {
        if (query == null || query.isEmpty()) {
            loadTabs();
            return;
        }
        final int request = ++requestId;
        Single.fromCallable(() -> repository.search(query, 1024)).subscribeOn(TaskExecutor.background()).observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(tabItems -> {
                    if (request == requestId) {
                        showTabs((List<TabItem>) tabItems);
                    }
                }, Logger::error);
    }

    /**
     * Search visibility is reset on every call, but the empty view and clear action change only
     * when empty flips; two empty results in a row call setEmpty once.
     */
    private void updateEmptyState(boolean empty) {
        boolean searchVisible = searchInput.length() > 0 || !empty;
        searchBar.setSearchVisible(searchVisible);
        if (empty == isEmpty) {
            return;
        }
        searchBar.setEmpty(empty);
        isEmpty = empty;
        updateActions(empty);
    }

    public final void showTabs(List<TabItem> items) {
        // Sorts the given list in place by closed time, largest first, so the list passed in must
        // be mutable.
        Collections.sort(items, (item1, item2) -> Long.compare(item2.getClosedTime(), item1.getClosedTime()));

        tabs = items;

        // selection is rebuilt from the sorted list before the adapter sees it, so sections match
        // row indexes.
        selection.setItems(tabs, TabItem::getClosedTime);

        adapter.setItems(tabs);
        adapter.notifyDataSetChanged();

        updateEmptyState(items.isEmpty());

        // Restore the saved scroll position only on the first load
        if (!isRestored) {
            isRestored = true;
            // Reads the entry written in onPause; position and offset default to 0, the top of the
            // list, when they were never stored.
            Bundle state = StateCache.getInstance().read("CLOSED_TABS_CACHE");
            if (state != null && recyclerView != null && recyclerView.getLayoutManager() != null) {
                int position = state.getInt("position", 0);
                int offset = state.getInt("offset", 0);
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, offset);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Report the restored tabs and the selected one to the parent
        if (!tabUrls.isEmpty()) {
            // Nothing is posted when no tab was picked; otherwise the ids go under "tabs" in pick
            // order, and selectedUrl, which may be null, goes under "selected".
            String[] urls = tabUrls.toArray(new String[0]);
            Bundle bundle = new Bundle();
            bundle.putStringArray("tabs", urls);
            bundle.putString("selected", selectedUrl);
            getParentFragmentManager().setFragmentResult("restore_tabs", bundle);
        }
        super.onDestroy();
    }
}

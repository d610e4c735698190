package mark.via.browser;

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

import adapter.ItemBinder;
import adapter.ListAdapter;

import base.BaseFragment;

import cache.StateCache;

import com.valmeno.support.utils.ColorUtils;
import com.valmeno.support.utils.DrawableUtils;
import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.utils.SortKeys;
import com.valmeno.support.utils.UiUtils;
import com.valmeno.support.widget.ActionBarView;
import com.valmeno.support.widget.Menu;

import decoration.DividerDecoration;

import di.AppRepository;

import executor.TaskExecutor;

import icons.IconLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import layout.ViewBuilder;

import log.Logger;

import mark.via.common.widget.SearchListView;

import popup.ListPopup;

import reactive.Task;

import app.resources.DrawableIds;
import resources.MenuIds;
import app.resources.ResourceIds;
import app.resources.ThemeAttrIds;

import rows.RowFactory;
import rows.TabSection;
import rows.ViewHolder;

import scheduler.MainThread;

import selection.SelectionTracker;
import selection.TabAdapterListener;

import settings.SettingsFragment;

import streams.ScopeHelper;
import streams.TextChanges;

import tabs.TabItem;
import tabs.TabRepository;

import app.url.UrlParser;

import util.FaviconLoader;
import util.ImageLoader;
import util.IntentHelper;
import util.ListStyles;
import app.util.TitleHelper;

/**
 * Lists closed tabs, newest first. The user can restore, delete, copy or share them, and restored
 * ids are reported to the parent in B1.
 */
public class ClosedTabsFragment extends BaseFragment {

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
    public List<TabItem> tabs = Collections.emptyList();
    /**
     * Ids of tabs to restore, in restore order and with no duplicates. They are sent to the parent
     * in B1.
     */
    public final List<String> tabUrls = new ArrayList<>();

    public final SelectionTracker<Long, TabItem> selection = new SelectionTracker<>();
    /**
     * Starts false, so the first empty list still switches on the empty view and disables the
     * clear action.
     */
    public boolean isEmpty;
    /**
     * Set on the first showTabs call, so later reloads and searches keep the current scroll.
     */
    public boolean isRestored;

    /**
     * Stays null when tabs were only opened in the background.
     */
    public String selectedUrl = null;

    private void updateActions(boolean empty) {
        clearAction.setDisabled(empty);
        actionBar.updateItem(clearAction);
    }

    @Override
    public void w1(Bundle savedInstanceState) {
        super.w1(savedInstanceState);

        AppRepository.from(G()).inject(this);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        SearchListView search = (SearchListView) new ViewBuilder(new SearchListView(G()), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)).build();
        // Stays hidden until updateEmptyState finds tabs or a typed query.
        search.setSearchVisible(false);

        recyclerView = search.recyclerView;
        recyclerView.setHasFixedSize(true);

        contentView = search.contentView;
        searchInput = search.searchInput;

        actionBar = search.actionBar;
        clearAction = new ActionBarView.ActionItem(MenuIds.CLEAR_ACTION, X0(ResourceIds.CLEAR));
        clearAction.setPrimary(true);
        clearAction.setDisabled(false);
        settingsAction = new ActionBarView.ActionItem(MenuIds.SETTINGS_ACTION, X0(ResourceIds.SETTINGS));
        actionBar.addMenuItem(settingsAction);
        actionBar.addActionItem(clearAction);

        searchBar = search;

        return search;
    }

    private void saveTabsState() {
        if (recyclerView == null || recyclerView.getLayoutManager() == null) {
            return;
        }
        // All state lives under one key with a ttl of 180. It is read back in V1 and showTabs.
        StateCache.Editor editor = StateCache.edit().key("CLOSED_TABS_CACHE").ttl(180);
        if (searchInput != null) {
            editor.putString("query", searchInput.getText().toString());
        }
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Position and offset are written only when lm.J(0) returns a view. The query is written
        // either way.
        View firstItem = lm.J(0);
        if (firstItem != null) {
            int firstAdapterPos = lm.i0(firstItem);
            int topOffset = firstItem.getTop();
            editor.putInt("position", firstAdapterPos).putInt("offset", topOffset);
        }
        editor.commit();
    }

    @Override
    public void M1() {
        saveTabsState();
        super.M1();
    }

    @Override
    public void V1(View view, Bundle savedInstanceState) {
        super.V1(view, savedInstanceState);

        Bundle state = StateCache.getInstance().read("CLOSED_TABS_CACHE");
        if (state != null) {
            searchInput.setText(state.getString("query", ""));
        }

        // The 100 ms debounce runs one search per pause in typing rather than one per keystroke.
        TextChanges.of(searchInput).debounce(100, TimeUnit.MILLISECONDS)
                .observeOn(MainThread.get()).to(ScopeHelper.from(b1()))
                .a(query -> searchTabs(query.toString()), Logger::error);

        actionBar.setOnActionClickListener((v, action) -> {
            int id = action.getId();
            if (id == MenuIds.CLEAR_ACTION) {
                clearAllTabs();
            } else if (id == MenuIds.SETTINGS_ACTION) {
                FragmentUtils.open(this, SettingsFragment.class);
            }
        });

        defaultIcon = IconLoader.load(G(), DrawableIds.FAVICON_PLACEHOLDER, ResourceIds.ICON_TINT);
        DrawableUtils.tint(defaultIcon, ColorUtils.resolve(view.getContext(), ThemeAttrIds.ICON_COLOR));

        ListStyles.applyListStyle(recyclerView);
        ListStyles.applyScrollStyle(recyclerView);

        selection.setListener(new TabAdapterListener(G()));

        // Dividers come from the section data held by selection, which showTabs fills.
        DividerDecoration divider = new DividerDecoration(G(), selection::getSection);
        divider.setMode(1);
        divider.setColor(ColorUtils.resolve(G(), ThemeAttrIds.DIVIDER_COLOR));
        recyclerView.k(divider);
        recyclerView.n(divider);
        recyclerView.setLayoutManager(new LinearLayoutManager(G()));

        adapter = new ListAdapter(new ArrayList<>());

        ItemBinder<TabItem, ViewHolder> binder = new ItemBinder<TabItem, ViewHolder>() {
            @Override
            public View createView(ViewGroup parent) {
                View view = RowFactory.getInstance().create(parent);
                ListStyles.applySecondaryTextStyle((TextView) view.findViewById(RowFactory.ID_SUBTITLE));

                return view;
            }

            @Override
            public void onBind(ViewHolder holder, TabItem item, int position) {
                ImageView image = (ImageView) holder.getView(RowFactory.ID_ICON);

                ImageLoader.load(image, FaviconLoader.getInstance().forUrl(G(), item.getUrl()), defaultIcon);

                // Titles are cut to 256 characters. An empty result shows the untitled label.
                String tabTitle = SortKeys.truncate(item.getTitle(), 256);
                if (SortKeys.isEmpty(tabTitle)) {
                    tabTitle = X0(ResourceIds.UNTITLED);
                }
                holder.setText(RowFactory.ID_TITLE, tabTitle);
                holder.setText(RowFactory.ID_SUBTITLE, UrlParser.INSTANCE.toDisplayUrl(item.getUrl()));
            }
        };
        binder.setOnItemClickListener((v, position, item) -> {
            // A plain tap keeps an id in its first place. Only the long-press open actions move it
            // to the end.
            if (!tabUrls.contains(item.getId())) {
                tabUrls.add(item.getId());
            }
            selectedUrl = item.getId();
            i0().onBackPressed();
        });
        binder.setOnItemLongClickListener((v, position, item) -> {
            // Menu indices follow this array: 0 background, 1 open, 2 delete, 3 copy link, 4
            // share. Reordering the items means changing the checks below.
            ListPopup.create(v.getContext())
                    .setItems(new String[]{X0(ResourceIds.OPEN_IN_BACKGROUND), X0(ResourceIds.OPEN),
                            X0(ResourceIds.DELETE), X0(ResourceIds.COPY_LINK), X0(ResourceIds.SHARE)},
                            (parent, menuView, which, id) -> {
                        if (which == 0 || which == 1) {
                            // Removing and then adding moves an already listed id to the end
                            // without duplicating it.
                            tabUrls.remove(item.getId());
                            tabUrls.add(item.getId());
                            if (which == 1) {
                                selectedUrl = item.getId();
                                i0().onBackPressed();
                            } else {
                                UiUtils.showToast(G(), ResourceIds.TAB_RESTORED);
                            }
                        } else if (which == 2) {
                            // Rows are removed only after the repository reports success.
                            // Selection, tabs and adapter all drop the same position so they stay
                            // aligned.
                            Task.fromCallable(() -> repository.delete(item.getId())).subscribeOn(TaskExecutor.background())
                                    .observeOn(MainThread.get()).to(ScopeHelper.from(b1())).a(result -> {
                                        if ((Boolean) result) {
                                            TabSection section = selection.getSection(position);
                                            selection.removeAt(position);
                                            tabs.remove(position);
                                            adapter.u(position);
                                            // The row above takes over the end of the section
                                            if (section.isLast()) {
                                                adapter.n(position - 1, Boolean.FALSE);
                                            }
                                            // Deleting the last row switches to the empty state
                                            // without a reload.
                                            updateEmptyState(adapter.g() == 0);
                                        }
                                    }, Logger::error);
                        } else if (which == 3) {
                            UiUtils.copyToClipboard(G(), item.getUrl(), ResourceIds.LINK_COPIED);
                        } else if (which == 4) {
                            IntentHelper.share(G(), item.getUrl());
                        }
                    })
                    .show(v);
            return true;
        });

        adapter.register(TabItem.class, binder);

        recyclerView.setAdapter(adapter);

        loadTabs();
    }

    @Override
    public void onCreateMenu(Menu menu) {
        super.onCreateMenu(menu);
        TitleHelper.setTitle(menu, X0(ResourceIds.CLOSED_TABS_TITLE));
    }

    private void loadTabs() {
        // Reads the repository off the main thread and shows the result on it, bound to the scope
        // from b1().
        Task.fromCallable(() -> repository.getAll()).subscribeOn(TaskExecutor.background()).observeOn(MainThread.get())
                .to(ScopeHelper.from(b1()))
                .a(tabItems -> showTabs((List<TabItem>) tabItems), Logger::error);
    }

    public final void clearAllTabs() {
        UiUtils.showConfirmDialog(G(), ResourceIds.CLEAR, ResourceIds.CLEAR_CONFIRM, ((dialog, which) -> Task.fromCallable(() -> repository.clearAll())
                .subscribeOn(TaskExecutor.background()).observeOn(MainThread.get()).to(ScopeHelper.from(b1())).a(result -> {
                    if ((Boolean) result) {
                        // Only a successful clear reloads. On false the list stays as shown.
                        loadTabs();
                    }
                }, Logger::error)));
    }

    public final void searchTabs(String query) {
        // A null or empty query shows all closed tabs instead of searching.
        if (query == null || query.isEmpty()) {
            loadTabs();
            return;
        }
        // Search results are capped at 1024 items.
        Task.fromCallable(() -> repository.search(query, 1024)).subscribeOn(TaskExecutor.background()).observeOn(MainThread.get())
                .to(ScopeHelper.from(b1()))
                .a(tabItems -> showTabs((List<TabItem>) tabItems), Logger::error);
    }

    private void updateEmptyState(boolean empty) {
        // The search bar stays visible while a query is typed, even if nothing matches, so the
        // query can still be edited.
        boolean searchVisible = searchInput.length() > 0 || !empty;
        searchBar.setSearchVisible(searchVisible);
        // The empty view and clear action change only when the empty state flips.
        if (empty == isEmpty) {
            return;
        }
        searchBar.setEmpty(empty);
        isEmpty = empty;
        updateActions(empty);
    }

    public final void showTabs(List<TabItem> items) {
        // Sorts the given list in place, most recently closed first.
        Collections.sort(items, (item1, item2) -> Long.compare(item2.getClosedTime(), item1.getClosedTime()));

        tabs = items;

        // Sections are set before the adapter refreshes so dividers match the new rows.
        selection.setItems(tabs, TabItem::getClosedTime);

        adapter.setItems(tabs);
        adapter.l();

        updateEmptyState(items.isEmpty());

        // Restore the saved scroll position only on the first load
        if (!isRestored) {
            isRestored = true;
            Bundle state = StateCache.getInstance().read("CLOSED_TABS_CACHE");
            if (state != null && recyclerView != null && recyclerView.getLayoutManager() != null) {
                int position = state.getInt("position", 0);
                int offset = state.getInt("offset", 0);
                ((LinearLayoutManager) recyclerView.getLayoutManager()).B2(position, offset);
            }
        }
    }

    @Override
    public void B1() {
        // Report the restored tabs and the selected one to the parent
        if (!tabUrls.isEmpty()) {
            String[] urls = tabUrls.toArray(new String[0]);
            Bundle bundle = new Bundle();
            bundle.putStringArray("tabs", urls);
            // "selected" may be null when every listed tab was opened in the background.
            bundle.putString("selected", selectedUrl);
            L0().y1("restore_tabs", bundle);
        }
        super.B1();
    }
}

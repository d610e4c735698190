package app.settings;

import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import items.ItemBinder;
import items.ItemDiffCallback;
import items.SettingItem;

import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.widget.TitleBar;

import extra.ExtraSettingsFragment;

import buttons.ButtonSettingsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.via.common.widget.SearchListView;
import mark.via.settings.search.SearchEntry;
import mark.via.settings.search.SettingsIndex;
import mark.via.settings.search.SettingsSearcher;

import base.BaseListFragment;

import data.AppRepository;

import app.userscript2.ScriptManagerFragment;

import config.AppPrefs;
import config.HiddenOptions;

import resources.StringIds;
import app.util.DeviceHelper;
import app.util.TitleHelper;

import adapter.MultiTypeAdapter;

/**
 * Settings home list that becomes a search result list while the query has non-blank text. It
 * keeps separate scroll states for the home list and the search list.
 */
public class SettingsSearchFragment extends BaseListFragment {
    private static final String KEY_QUERY = "settings_query";
    private static final String KEY_HOME_SCROLL = "settings_home_scroll";
    private static final String KEY_SEARCH_SCROLL = "settings_search_scroll";

    public AppPrefs settings;
    public Parcelable homeScrollState;
    public Parcelable searchScrollState;
    public long lastClickTime = 0L;
    public int clickCount = 0;
    public SearchListView searchBar;

    public List allItems = Collections.emptyList();
    public List results = Collections.emptyList();
    public String query = "";
    public MultiTypeAdapter adapter;
    public EditText searchInput;
    public OnBackPressedCallback backCallback;

    /**
     * These ids must match the branches in onItemClicked. Filters (12) is listed only while hidden
     * options are enabled. Ids 10 and 11 have branches there but are never added here.
     */
    private List buildHomeItems() {
        List items = new ArrayList<>();
        items.add(new SettingItem(1, X0(StringIds.setting_general)));
        items.add(new SettingItem(8, X0(StringIds.setting_button)));
        items.add(new SettingItem(2, X0(StringIds.setting_ui)));
        items.add(new SettingItem(3, X0(StringIds.setting_content)));
        items.add(new SettingItem(9, X0(StringIds.setting_userscript)));
        if (settings.getHiddenOptions().isEnabled()) {
            items.add(new SettingItem(12, X0(StringIds.setting_filters)));
        }
        items.add(new SettingItem(5, X0(StringIds.setting_about)));
        return items;
    }

    /**
     * A query of only spaces counts as not searching, so the home list is shown.
     */
    private boolean isSearching() {
        return !query.trim().isEmpty();
    }

    private void onItemClicked(SettingItem item) {
        searchInput.clearFocus();
        DeviceHelper.hideKeyboard(searchInput);

        int id = item.getId();
        if (id == 1) {
            FragmentUtils.open(this, GeneralSettingsFragment.class);
            return;
        }
        if (id == 2) {
            FragmentUtils.open(this, UiSettingsFragment.class);
            return;
        }
        if (id == 3) {
            FragmentUtils.open(this, ContentSettingsFragment.class);
            return;
        }
        if (id == 5) {
            FragmentUtils.open(this, AboutFragment.class);
            return;
        }
        if (id == 8) {
            FragmentUtils.open(this, ButtonSettingsFragment.class);
            return;
        }
        if (id == 9) {
            FragmentUtils.open(this, ScriptManagerFragment.class);
            return;
        }
        if (id == 10) {
           FragmentUtils.open(this, ExtraSettingsFragment.class);
            return;
        }
        if (id == 11) {
            FragmentUtils.open(this, MoreSettingsFragment.class);
            return;
        }
        if (id == 12) {
            FragmentUtils.open(this, FilterSettingsFragment.class);
        }
    }

    /**
     * The adapter is null once D1 has run, so late updates are dropped. The diff is computed
     * against the old items before they are replaced.
     */
    private void submitItems(List items) {
        if (adapter == null) {
            return;
        }
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ItemDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diff.dispatchUpdatesTo(adapter);
    }

    private void updateResults() {
        if (isSearching()) {
            results = SettingsSearcher.search(allItems, query);
            List items = new ArrayList<>();

            for (int i = 0; i < results.size(); i++) {
                SearchEntry entry = (SearchEntry) results.get(i);
                // Result rows get ids -1, -2, … so they never collide with the positive home ids
                // in the diff. For example, the third result has id -3. The subtitle joins the
                // path with arrows, as in "General → Shade".
                items.add(new SettingItem(-i - 1, entry.getTitle(), TextUtils.join(" → ", entry.getPath())));
            }

            submitItems(items);
            searchBar.setEmpty(items.isEmpty());
        } else {
            results = Collections.emptyList();
            submitItems(buildHomeItems());
            searchBar.setEmpty(false);
        }

        // The back callback is active only while searching and while i1() is false.
        backCallback.setEnabled(isSearching() && !i1());
    }

    @Override
    public void D1() {
        // Scroll positions are saved before the views are released. After D1, searchInput is null,
        // and the other methods check for that.
        saveScrollPositions();
        searchInput = null;
        searchBar = null;
        adapter = null;
        backCallback = null;
        super.D1();
    }

    @Override
    public void G1(boolean hidden) {
        super.G1(hidden);
        // Nothing is left to update once D1 has cleared the views.
        if (searchInput == null) {
            return;
        }
        if (hidden) {
            // A hidden fragment must not capture back presses.
            backCallback.setEnabled(false);
        }
    }

    @Override
    public void M1() {
        saveScrollPositions();
        super.M1();
    }

    @Override
    public void R1() {
        super.R1();
        if (!i1()) {
            reloadSearchIndex();
        }
    }

    @Override
    public void S1(Bundle outState) {
        // The current mode's scroll is saved first so that both states stored here are up to date.
        saveScrollPositions();
        outState.putString(KEY_QUERY, query);
        outState.putParcelable(KEY_HOME_SCROLL, homeScrollState);
        outState.putParcelable(KEY_SEARCH_SCROLL, searchScrollState);
        super.S1(outState);
    }

    @Override
    public void onBackPressed() {
        // While searching, back clears the query instead of leaving. setText("") fires the
        // watcher, which switches back to the home list.
        if (isSearching()) {
            searchInput.setText("");
            searchInput.clearFocus();
            DeviceHelper.hideKeyboard(searchInput);
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        settings = AppRepository.getPrefs();

        adapter = new MultiTypeAdapter(Collections.emptyList());
        // Result rows carry negative ids that map to no screen, so search clicks are resolved by
        // position in results.
        adapter.register(SettingItem.class, new ItemBinder((itemView, position, item) -> {
            if (isSearching()) {
                openSearchResult(position);
            } else {
                onItemClicked((SettingItem) item);
            }
        }));

        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        // The callback starts enabled only when a restored query is non-blank.
        backCallback = new OnBackPressedCallback(isSearching()) {
            @Override
            public void handleOnBackPressed() {
                SettingsSearchFragment.this.onBackPressed();
            }
        };
        i0().h().h(b1(), backCallback);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skips events whose text equals the stored query, such as text restored before
                // this listener was added.
                if (query.equals(s.toString())) {
                    return;
                }

                // The scroll is saved under the old mode before the query changes which slot is
                // used.
                saveScrollPositions();
                query = s.toString();
                if (isSearching()) {
                    // Each new search text starts its results at the top. Clearing the query keeps
                    // the home scroll state.
                    searchScrollState = null;
                }
                updateResults();
                restoreScrollPositions();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        recyclerView.o(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The keyboard is hidden only for real vertical scrolls while the input has focus.
                if (dy == 0 || searchInput == null || !searchInput.hasFocus()) {
                    return;
                }

                searchInput.clearFocus();
                DeviceHelper.hideKeyboard(searchInput);
            }
        });

        // The first fill shows results directly when a query was restored.
        updateResults();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        searchBar = new SearchListView(G());
        searchBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        searchBar.bottomBar.setVisibility(View.GONE);

        // recyclerView is taken from the search bar here, before onViewCreated uses it.
        searchInput = searchBar.searchField;
        searchInput.setHint(StringIds.title_search_settings);
        searchInput.setText(query);
        searchInput.setSelection(searchInput.length());

        searchBar.setFocusableInTouchMode(true);
        searchBar.requestFocus();
        recyclerView = searchBar.recyclerView;
        return searchBar;
    }

    @Override
    public void onSetupToolbar(TitleBar toolbar) {
        TitleHelper.setTitleFromRes(toolbar, StringIds.setting_search);

        View btn = toolbar.findViewById(TitleBar.MENU_BUTTON_ID);
        if (btn != null) {
            // 500 毫秒内连续点击 5 次切换隐藏选项
            btn.setOnClickListener(v -> {
                long now = SystemClock.elapsedRealtime();
                // Each gap is measured from the previous click. Five clicks, each within 500 ms of
                // the one before, toggle hidden options, and a slower click restarts the count at
                // 1.
                if (now - lastClickTime < 500) {
                    clickCount++;
                } else {
                    clickCount = 1;
                }
                lastClickTime = now;
                if (clickCount == 5) {
                    HiddenOptions entity = settings.getHiddenOptions();
                    entity.setEnabled(!entity.isEnabled());
                    settings.setHiddenOptions(entity);
                    clickCount = 0;
                    // The reload adds or removes hidden entries such as Filters right away.
                    reloadSearchIndex();
                }
            });
        }
    }

    @Override
    public boolean shouldInterceptBack() {
        // While searching, back is not intercepted here, so it reaches backCallback.
        return !isSearching() && super.shouldInterceptBack();
    }

    public final void openSearchResult(int position) {
        // Positions outside results and clicks during FragmentUtils.isBusy are ignored.
        if (position < 0 || position >= results.size() || FragmentUtils.isBusy(this)) {
            return;
        }

        saveScrollPositions();
        searchInput.clearFocus();
        DeviceHelper.hideKeyboard(searchInput);

        SearchEntry entry = (SearchEntry) results.get(position);
        Bundle args = entry.getArgs();
        // The target id tells the opened screen which row to locate, matching the ids given in
        // buildSearchIndex.
        args.putInt("settings_search_target", entry.getTargetId());
        FragmentUtils.openWithArgs(this, entry.getFragmentClass(), args);
    }

    public final void reloadSearchIndex() {
        allItems = SettingsIndex.load(G());
        updateResults();
        restoreScrollPositions();
    }

    /**
     * If the current mode has no saved state, p1(0) is called instead.
     */
    public final void restoreScrollPositions() {
        Parcelable state = isSearching() ? searchScrollState : homeScrollState;
        if (state != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(state);
            return;
        }

        recyclerView.p1(0);
    }

    /**
     * The state is stored under the current mode, so this must run before query changes.
     */
    public final void saveScrollPositions() {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null || recyclerView.getLayoutManager() == null) {
            return;
        }

        Parcelable state = recyclerView.getLayoutManager().onSaveInstanceState();
        if (isSearching()) {
            searchScrollState = state;
        } else {
            homeScrollState = state;
        }
    }

    @Override
    public void w1(Bundle savedInstanceState) {
        super.w1(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing query falls back to an empty string, which shows the home list.
            query = savedInstanceState.getString(KEY_QUERY, "");
            homeScrollState = savedInstanceState.getParcelable(KEY_HOME_SCROLL);
            searchScrollState = savedInstanceState.getParcelable(KEY_SEARCH_SCROLL);
        }
    }
}

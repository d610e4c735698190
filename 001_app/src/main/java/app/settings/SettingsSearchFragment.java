/*
 * Shows the list of settings categories, and replaces it with matches from SettingsSearcher once
 * the query holds non-blank text. Each text change first saves the scroll position for the mode
 * being left. It then rebuilds the list through a diff and restores the position saved for the
 * mode being entered. Home and search keep separate scroll states, and both, along with the query,
 * are written to and read back from the instance-state bundle. A back callback, enabled only while
 * searching and visible, clears the query instead of leaving the screen.
 */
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

import items.SettingItemBinder;
import items.ItemDiffCallback;
import items.SettingItem;

import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.widget.TitleBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.userscript2.ScriptManagerFragment;

import mark.via.common.widget.SearchListView;
import mark.via.settings.search.SearchEntry;
import mark.via.settings.search.SettingsIndex;
import mark.via.settings.search.SettingsSearcher;

import base.BaseListFragment;

import repository.AppRepository;

import prefs.AppPrefs;
import prefs.HiddenOptions;

import app.resources.ResourceIds;
import app.util.DeviceHelper;
import app.util.TitleHelper;

import adapter.ListAdapter;

public class SettingsSearchFragment extends BaseListFragment {
    /**
     * Bundle keys read in onCreate before any view exists, so onCreateContentView can put the
     * restored query back into the field.
     */
    private static final String KEY_QUERY = "settings_query";
    private static final String KEY_HOME_SCROLL = "settings_home_scroll";
    private static final String KEY_SEARCH_SCROLL = "settings_search_scroll";

    public AppPrefs settings;
    public Parcelable homeScrollState;
    public Parcelable searchScrollState;
    /**
     * lastClickTime and clickCount track the five-click gesture on the title bar menu button.
     */
    public long lastClickTime = 0L;
    public int clickCount = 0;
    public SearchListView searchBar;

    /**
     * allItems is the full index from SettingsIndex.load and stays empty until reloadSearchIndex
     * runs. results keeps the matches in display order, so a clicked adapter position can be
     * mapped back to its entry.
     */
    public List allItems = Collections.emptyList();
    public List results = Collections.emptyList();
    public String query = "";
    public ListAdapter adapter;
    public EditText searchInput;
    public OnBackPressedCallback backCallback;

    /**
     * The numeric ids are what onItemClicked dispatches on. The id 12 row appears only while
     * hidden options are enabled, and the five-click toggle flips that setting.
     */
    private List buildHomeItems() {
        List items = new ArrayList<>();
        items.add(new SettingItem(1, getString(ResourceIds.setting_general)));
        items.add(new SettingItem(8, getString(ResourceIds.setting_button)));
        items.add(new SettingItem(2, getString(ResourceIds.setting_ui)));
        items.add(new SettingItem(3, getString(ResourceIds.setting_content)));
        items.add(new SettingItem(9, getString(ResourceIds.setting_userscript)));
        if (settings.getHiddenOptions().isEnabled()) {
            items.add(new SettingItem(12, getString(ResourceIds.setting_filters)));
        }
        items.add(new SettingItem(5, getString(ResourceIds.setting_about)));
        return items;
    }

    /**
     * A whitespace-only query counts as not searching, so typing "  " still shows the home list.
     */
    private boolean isSearching() {
        return !query.trim().isEmpty();
    }

    private void onItemClicked(SettingItem item) {
        // The keyboard is hidden and focus dropped before any screen opens.
        searchInput.clearFocus();
        DeviceHelper.hideKeyboard(searchInput);

        int id = item.getId();
        if (id == 1) {
            FragmentUtils.open(this, GeneralSettingsFragment.class);
            return;
        }
        if (id == 2) {
            // MISSING screen (no UiSettingsFragment in this version): FragmentUtils.open(this, UiSettingsFragment.class);
            return;
        }
        if (id == 3) {
            // MISSING screen (no ContentSettingsFragment in this version): FragmentUtils.open(this, ContentSettingsFragment.class);
            return;
        }
        if (id == 5) {
            FragmentUtils.open(this, AboutFragment.class);
            return;
        }
        if (id == 8) {
            // MISSING screen (no buttons.ButtonSettingsFragment in this version): FragmentUtils.open(this, ButtonSettingsFragment.class);
            return;
        }
        if (id == 9) {
            FragmentUtils.open(this, ScriptManagerFragment.class);
            return;
        }
        if (id == 10) {
           // MISSING screen (no extra.ExtraSettingsFragment in this version): FragmentUtils.open(this, ExtraSettingsFragment.class);
            return;
        }
        if (id == 11) {
            // MISSING screen (no MoreSettingsFragment in this version): FragmentUtils.open(this, MoreSettingsFragment.class);
            return;
        }
        if (id == 12) {
            FragmentUtils.open(this, app.filter.SettingsFragment.class);
        }
    }

    /**
     * The adapter is null once onDestroyView has run, so late updates are dropped. The diff is computed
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
            // The matches are stored in the field and not just turned into rows, because
            // openSearchResult looks up the entry by position.
            results = SettingsSearcher.search(allItems, query);
            List items = new ArrayList<>();

            for (int i = 0; i < results.size(); i++) {
                SearchEntry entry = (SearchEntry) results.get(i);
                // Ids are negative (-1, -2, …), so they cannot collide with the positive home ids.
                // For example, the third match gets -3. The path parts are joined with arrows to
                // form the subtitle.
                items.add(new SettingItem(-i - 1, entry.getTitle(), TextUtils.join(" → ", entry.getPath())));
            }

            submitItems(items);
            // The empty state shows only for a search with no matches. It is switched off again on
            // the home list.
            searchBar.setEmpty(items.isEmpty());
        } else {
            results = Collections.emptyList();
            submitItems(buildHomeItems());
            searchBar.setEmpty(false);
        }

        // The back callback is active only while searching and while isHidden() is false.
        backCallback.setEnabled(isSearching() && !isHidden());
    }

    @Override
    public void onDestroyView() {
        // Scroll positions are saved before the views are released. After onDestroyView, searchInput is null,
        // and the other methods check for that.
        saveScrollPositions();
        searchInput = null;
        searchBar = null;
        adapter = null;
        backCallback = null;
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Nothing is left to update once onDestroyView has cleared the views.
        if (searchInput == null) {
            return;
        }
        if (hidden) {
            backCallback.setEnabled(false);
        } else {
            backCallback.setEnabled(isSearching());
        }
    }

    @Override
    public void onPause() {
        saveScrollPositions();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The index is reloaded on each resume while visible, which also rebuilds the list and
        // restores scroll. A hidden fragment skips the work.
        if (!isHidden()) {
            reloadSearchIndex();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The live position is captured into the field for the current mode first, so the bundle
        // stores the latest state and not an older one.
        saveScrollPositions();
        outState.putString(KEY_QUERY, query);
        outState.putParcelable(KEY_HOME_SCROLL, homeScrollState);
        outState.putParcelable(KEY_SEARCH_SCROLL, searchScrollState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The first back press clears the query. setText("") fires onTextChanged, which returns to
        // the home list and disables the callback through updateResults, so the next back press
        // reaches super.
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
        settings = AppRepository.prefs();

        adapter = new ListAdapter(Collections.emptyList());
        // In search mode the position indexes results. On the home list the clicked item carries
        // the id to dispatch on.
        adapter.register(SettingItem.class, new SettingItemBinder((itemView, position, item) -> {
            if (isSearching()) {
                openSearchResult(position);
            } else {
                onItemClicked((SettingItem) item);
            }
        }));

        // With no item animator, diff updates apply without animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        // The callback starts enabled only if a restored query is non-blank. Because it is tied to
        // the view lifecycle owner, it is removed when the view is destroyed.
        backCallback = new OnBackPressedCallback(isSearching()) {
            @Override
            public void handleOnBackPressed() {
                SettingsSearchFragment.this.onBackPressed();
            }
        };
        // backCallback must exist before the first updateResults call, which calls setEnabled on
        // it.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the text equals the current query, nothing is saved or rebuilt.
                if (query.equals(s.toString())) {
                    return;
                }

                // Saving comes before query is changed, because saveScrollPositions picks the slot
                // through isSearching(). A new search query drops the old search position, so
                // typing "a" and then "ab" scrolls to the top. The home position is kept, so
                // clearing the query returns to where the home list was.
                saveScrollPositions();
                query = s.toString();
                if (isSearching()) {
                    searchScrollState = null;
                }
                updateResults();
                restoreScrollPositions();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only real vertical scrolls while the input has focus hide the keyboard. A dy of
                // 0 from layout passes is ignored, and so is a destroyed view.
                if (dy == 0 || searchInput == null || !searchInput.hasFocus()) {
                    return;
                }

                searchInput.clearFocus();
                DeviceHelper.hideKeyboard(searchInput);
            }
        });

        updateResults();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // A height of 0 with weight 1 lets the search view fill the space left in the vertical
        // parent.
        searchBar = new SearchListView(requireContext());
        searchBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        searchBar.bottomBar.setVisibility(View.GONE);

        searchInput = searchBar.searchField;
        searchInput.setHint(ResourceIds.title_search_settings);
        // Restores the saved query with the cursor at its end. The text watcher is not attached
        // yet, so this does not trigger a rebuild.
        searchInput.setText(query);
        searchInput.setSelection(searchInput.length());

        searchBar.setFocusableInTouchMode(true);
        searchBar.requestFocus();
        // The shared recyclerView field now points at the list inside the search view, and every
        // scroll and adapter call goes through it.
        recyclerView = searchBar.recyclerView;
        return searchBar;
    }

    @Override
    public void onSetupTitleBar(TitleBar toolbar) {
        TitleHelper.setTitleFromRes(toolbar, ResourceIds.setting_search);

        View btn = toolbar.findViewById(TitleBar.MENU_BUTTON_ID);
        if (btn != null) {
            // 500 毫秒内连续点击 5 次切换隐藏选项
            btn.setOnClickListener(v -> {
                long now = SystemClock.elapsedRealtime();
                // Example: clicks at 0, 300, 600, 900 and 1200 ms count 1 to 5 and flip the
                // option. A gap of 500 ms or more restarts the count at 1.
                if (now - lastClickTime < 500) {
                    clickCount++;
                } else {
                    clickCount = 1;
                }
                lastClickTime = now;
                if (clickCount == 5) {
                    HiddenOptions options = settings.getHiddenOptions();
                    options.setEnabled(!options.isEnabled());
                    settings.setHiddenOptions(options);
                    clickCount = 0;
                    // A reload shows or removes the filters row and rebuilds the index right away.
                    reloadSearchIndex();
                }
            });
        }
    }

    @Override
    public boolean shouldInterceptBack() {
        // While searching, the base interception is turned off, so back goes to backCallback and
        // clears the query.
        return !isSearching() && super.shouldInterceptBack();
    }

    public final void openSearchResult(int position) {
        // Positions outside results and clicks while FragmentUtils.isInactive(this) is true are ignored.
        if (position < 0 || position >= results.size() || FragmentUtils.isInactive(this)) {
            return;
        }

        // The scroll position is saved before leaving, so coming back restores the same place in
        // the results.
        saveScrollPositions();
        searchInput.clearFocus();
        DeviceHelper.hideKeyboard(searchInput);

        SearchEntry entry = (SearchEntry) results.get(position);
        Bundle args = entry.getArgs();
        // The opened screen receives the entry's own args plus its target id under
        // settings_search_target.
        args.putInt("settings_search_target", entry.getTargetId());
        FragmentUtils.open(this, entry.getFragmentClass(), args);
    }

    public final void reloadSearchIndex() {
        // Loading then updating also refreshes results, which keeps clicked positions in step with
        // the shown rows.
        allItems = SettingsIndex.load(requireContext());
        updateResults();
        restoreScrollPositions();
    }

    /**
     * If the current mode has no saved state, scrollToPosition(0) is called instead.
     */
    public final void restoreScrollPositions() {
        // The saved state is chosen by the current mode, so the home list and results never share
        // a position.
        Parcelable state = isSearching() ? searchScrollState : homeScrollState;
        if (state != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(state);
            return;
        }

        recyclerView.scrollToPosition(0);
    }

    public final void saveScrollPositions() {
        RecyclerView recyclerView = this.recyclerView;
        // Before the view exists, after it is destroyed, or before a layout manager is set,
        // nothing is saved and earlier states are kept.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State is only restored when recreated. A fresh instance starts with an empty query and
        // no saved positions.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString(KEY_QUERY, "");
            homeScrollState = savedInstanceState.getParcelable(KEY_HOME_SCROLL);
            searchScrollState = savedInstanceState.getParcelable(KEY_SEARCH_SCROLL);
        }
    }
}

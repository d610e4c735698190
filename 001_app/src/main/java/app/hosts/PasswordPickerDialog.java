/*
 * Shows saved password entries grouped under header rows, with a search field, and reports the
 * picked entry to the parent. An optional name argument sets the title and, on the first non-empty
 * load, scrolls to a header matching that name or its registrable domain. Loading and searching
 * run on a background executor and return on the main thread, bound to the view lifecycle. Each
 * result is grouped, applied to the adapter and used to switch the empty view. Tapping an entry
 * puts its id in a "passresult" fragment result on the parent fragment manager and dismisses the
 * dialog.
 */
package app.hosts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.BaseBinder;
import adapter.ListAdapter;

import androidx.core.view.ViewCompat;

import bindings.TextChanges;

import com.valmeno.support.utils.ColorUtils2;

import dialog.BaseDialogFragment;

import executor.TaskExecutor;

import icons.IconLoader;

import app.util.DeviceHelper;

import items.HeaderBinder;
import items.HeaderItem;

import listener.ViewClickListener;

import logging.Logger;

import picker.PasswordBinder;

import io.reactivex.rxjava3.core.Single;

import repository.AppRepository;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.MenuIds;

import items.ItemDiffCallback;

import mainthread.UiSchedulers;

import rx.LifecycleScopes;

import theme.ViewSkinner;

import util.ViewStyles;

import storage.PasswordEntry;
import storage.PasswordStore;

import app.url.UrlHelper;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PasswordPickerDialog extends BaseDialogFragment {
    /**
     * View and store fields are assigned in onViewCreated and are null before it.
     */
    public TextView titleView;
    public EditText searchEdit;
    public ImageView searchIcon;
    public RecyclerView recyclerView;
    public TextView emptyView;
    public PasswordStore passwordStore;
    public ListAdapter adapter;

    /**
     * Stays false until the first load has been applied, so scrollToName acts only for that load.
     */
    public boolean hasLoaded = false;

    /**
     * The name, which may be null or empty, is stored in the fragment arguments under "name". It
     * survives recreation there and is read for both the title and the scroll.
     */
    public static PasswordPickerDialog newInstance(String name) {
        Bundle bundle = new Bundle();
        PasswordPickerDialog dialog = new PasswordPickerDialog();
        bundle.putString("name", name);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.dialog_password_picker, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each side is four fifths of the screen, capped at 450 by 600 dp. On a 1080 by 2400 px
        // screen at 3 px per dp, width is min(864, 1350) = 864 and height is min(1920, 1800) =
        // 1800.
        int dialogWidth = Math.min(ColorUtils2.getScreenWidth(requireContext()) * 4 / 5, ColorUtils2.dpToPx(requireContext(), 450));
        int dialogHeight = Math.min(ColorUtils2.getScreenHeight(requireContext()) * 4 / 5, ColorUtils2.dpToPx(requireContext(), 600));
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        passwordStore = AppRepository.passwordStore();

        searchEdit = view.findViewById(MenuIds.search_input);
        searchIcon = view.findViewById(MenuIds.search_button);
        searchIcon.setImageDrawable(IconLoader.load(requireContext(), DrawableIds.ic_search, ResourceIds.search_tint));
        searchIcon.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                // The icon toggles search: it opens the field when hidden and closes it when
                // shown.
                animateSearchBar(!isSearchVisible());
            }
        });

        titleView = view.findViewById(MenuIds.title);
        String name = getArguments() == null ? null : getArguments().getString("name");
        titleView.setText(name == null || name.isEmpty() ? getString(ResourceIds.passwords) : getString(ResourceIds.passwords_for, name));
        ViewSkinner.apply(titleView);

        emptyView = view.findViewById(MenuIds.empty);
        ViewStyles.styleEmptyView(emptyView);
        ViewSkinner.apply(emptyView);

        recyclerView = view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ViewStyles.styleList(recyclerView);

        adapter = new ListAdapter(Collections.emptyList());
        adapter.register(HeaderItem.class, new HeaderBinder());
        BaseBinder binder = new PasswordBinder();
        binder.setOnItemClickListener((v, pos, item) -> {
            PasswordEntry entry = (PasswordEntry) item;
            Bundle b = new Bundle();
            b.putString("id", entry.getId());
            getParentFragmentManager().setFragmentResult("passresult", b);
            dismiss();
        });
        adapter.register(PasswordEntry.class, binder);
        recyclerView.setAdapter(adapter);

        // The first emission is skipped and input is debounced by 100 ms. One search then runs per
        // pause in typing rather than per keystroke.
        TextChanges.of(searchEdit)
                .skip(1L)
                .debounce(100L, TimeUnit.MILLISECONDS)
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.of(getViewLifecycleOwner()))
                .subscribe((cs) -> {
                    searchPasswords(cs.toString());
                }, (error) -> Logger.error(error));

        loadAll();
    }

    /**
     * Sorts the entries by group and puts a {@link HeaderItem} before each group.
     */
    public final List buildGroupedList(List<PasswordEntry> all) {
        // Empty input returns an immutable empty list without sorting.
        if (all.isEmpty()) {
            return Collections.emptyList();
        }

        Comparator<String> cmp = String.CASE_INSENSITIVE_ORDER;
        // Sorts the caller's list in place, ignoring case, so entries of the same group sit next
        // to each other.
        Collections.sort(all, (e1, e2) -> cmp.compare(e1.getGroup(), e2.getGroup()));

        List<Object> results = new ArrayList<>();
        String last = null;
        for (PasswordEntry entry : all) {
            // last starts as null, so the first entry opens a header. For example, groups b, a, b
            // sort to a, b, b and give: header a, entry, header b, entry, entry.
            if (!entry.getGroup().equals(last)) {
                last = entry.getGroup();
                results.add(new HeaderItem(last));
            }
            results.add(entry);
        }
        return results;
    }

    private void loadAll() {
        Single.fromCallable(() -> passwordStore.getEntries())
                .subscribeOn(TaskExecutor.background())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.of(getViewLifecycleOwner()))
                .subscribe((result) -> {
                    List all = result;
                    // The list is applied before scrollToName runs, because that method searches
                    // the adapter's items for headers.
                    updateList(buildGroupedList(all));
                    // A scroll is tried only on the first load, and only when something was found.
                    if (!hasLoaded && !all.isEmpty()) {
                        scrollToName();
                    }
                    updateEmptyState(all.isEmpty());
                    // Set after the scroll, because scrollToName returns at once when hasLoaded is
                    // already true.
                    hasLoaded = true;
                }, (error) -> Logger.error(error));
    }

    public final void searchPasswords(String text) {
        // Clearing the query reloads the full list. Once the first load is done, hasLoaded is
        // true, so no scroll happens again.
        if (text == null || text.isEmpty()) {
            loadAll();
            return;
        }

        Single.fromCallable(() -> passwordStore.search(text))
                .subscribeOn(TaskExecutor.background())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.of(getViewLifecycleOwner()))
                .subscribe((result) -> {
                    List entries = result;
                    updateList(buildGroupedList(entries));
                    updateEmptyState(entries.isEmpty());
                }, (error) -> Logger.error(error));
    }

    public final void animateSearchBar(boolean visible) {
        if (visible) {
            // Showing search: the title fades out over 100 ms and becomes INVISIBLE, keeping its
            // layout space. The field fades in, the icon turns into a close button and the
            // keyboard opens.
            ViewCompat.animate(titleView)
                    .alpha(0)
                    .setDuration(100)
                    .withEndAction(() -> titleView.setVisibility(View.INVISIBLE))
                    .start();
            searchEdit.setAlpha(0);
            searchEdit.setVisibility(View.VISIBLE);
            ViewCompat.animate(searchEdit).alpha(1).setDuration(100).start();
            ColorUtils2.setActive(searchIcon, true);
            searchIcon.setImageDrawable(IconLoader.load(requireContext(), DrawableIds.ic_close, ResourceIds.close_tint));
            searchIcon.setContentDescription(getString(android.R.string.cancel));
            DeviceHelper.showKeyboard(searchEdit);
        }
        else {
            // Clearing the text fires a text change. After the debounce, searchPasswords reloads
            // the full list.
            searchEdit.setText("");
            DeviceHelper.hideKeyboard(searchEdit);
            titleView.setVisibility(View.VISIBLE);
            ViewCompat.animate(titleView).alpha(1).setDuration(100).start();
            // The field becomes GONE only when its fade ends.
            ViewCompat.animate(searchEdit)
                    .alpha(0)
                    .setDuration(100)
                    .withEndAction(() -> searchEdit.setVisibility(View.GONE))
                    .start();
            ColorUtils2.setActive(searchIcon, false);
            searchIcon.setImageDrawable(IconLoader.load(requireContext(), DrawableIds.ic_search, ResourceIds.search_tint));
            searchIcon.setContentDescription(getString(ResourceIds.search));
        }
    }

    /**
     * During the 100 ms hide fade the field is still VISIBLE, so this returns true until the end
     * action runs.
     */
    public final boolean isSearchVisible() {
        return searchEdit.getVisibility() == View.VISIBLE;
    }

    private void updateEmptyState(boolean empty) {
        if (empty) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public final void updateList(List updated) {
        // A diff is only dispatched when the list does not switch between empty and non-empty
        if (updated.isEmpty() == adapter.getItems().isEmpty()) {
            // The diff is taken against the current items before setItems replaces them.
            DiffUtil.DiffResult diff =
                    DiffUtil.calculateDiff(new ItemDiffCallback(adapter.getItems(), updated));
            adapter.setItems(updated);
            diff.dispatchUpdatesTo(adapter);
        }
        else {
            // When the list switches from empty to non-empty, or back, the whole list is rebound
            // instead.
            adapter.setItems(updated);
            adapter.notifyDataSetChanged();
        }
    }

    public final void scrollToName() {
        // Only the first load may scroll; later searches and reloads leave the position alone.
        if (hasLoaded) {
            return;
        }

        String name = getArguments() == null ? null : getArguments().getString("name", null);
        if (name == null || name.isEmpty()) {
            return;
        }

        // By header title first
        List items = adapter.getItems();
        int pos = -1;
        for (int i = 0, n = items.size(); i < n; ++i) {
            Object item = items.get(i);
            if (item instanceof HeaderItem) {
                // The header title must equal the name exactly, case included, and the first such
                // header wins.
                if (name.equals(((HeaderItem)item).getTitle())) {
                    pos = i;
                    break;
                }
            }
        }

        // By domain
        if (pos < 0) {
            // The name gets a scheme so it parses as a URL. For example, accounts.example.com
            // reduces to example.com, which is then looked for inside header titles.
            String domain = UrlHelper.instance.getRegistrableDomain("https://" + name);
            // When the name already is its own registrable domain, no substring search is done.
            if (domain.equals(name)) {
                return;
            }

            for (int i = 0, n = items.size(); i < n; ++i) {
                Object item = items.get(i);
                if (item instanceof HeaderItem) {
                    if (((HeaderItem)item).getTitle().contains(domain)) {
                        pos = i;
                        break;
                    }
                }
            }
        }

        if (pos >= 0) {
            recyclerView.scrollToPosition(pos);
        }
    }
}

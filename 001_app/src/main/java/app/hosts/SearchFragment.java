/*
 * Shows password entries from a PasswordStore as a list grouped under header rows, with debounced
 * search, a select mode with drag and select-all, and bulk or single deletion. onCreateContentView
 * builds the layout and the three action items. onViewCreated then wires the search stream, the
 * row binders, the action bar, drag selection and the selection listener, and it reads those
 * views, so the layout must exist first. Every load runs the same path: a repository query on the
 * io executor, buildGroupedList and submitList on the main thread, then updateEmptyState.
 * SelectionState, the drag helper and deleteSelected all share positions in the adapter's grouped
 * list, where header rows also take positions.
 */
package app.hosts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ListAdapter;

import bindings.TextChanges;

import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.DeviceUtils;
import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.utils.Toasts;
import com.valmeno.support.widget.ActionBarView;
import com.valmeno.support.widget.TitleBar;

import base.BaseFragment;

import builder.ViewBuilder;

import dialog.DialogBuilder;

import dialogs.ConfirmDialog;
import dialogs.ConfirmDialogImpl;

import executor.TaskExecutor;

import icons.IconLoader;

import io.reactivex.rxjava3.core.Single;

import items.HeaderBinder;
import items.HeaderItem;
import items.ItemDiffCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.Logger;

import mainthread.UiSchedulers;

import mark.via.common.widget.SearchListView;

import picker.PasswordBinder;

import repository.AppRepository;

import rx.LifecycleScopes;

import storage.PasswordEntry;
import storage.PasswordStore;

import unnamed.DragSelectCallback;
import unnamed.DragSelectHelper;
import unnamed.SelectionState;

import app.resources.DrawableIds;
import app.resources.MenuIds;
import app.resources.ResourceIds;

import app.util.TitleHelper;

public class SearchFragment extends BaseFragment {
    /**
     * Set in onViewCreated; the confirm callbacks read it straight from this field.
     */
    public PasswordStore repository;
    public final ConfirmDialog dialogHelper = new ConfirmDialogImpl(this);
    /**
     * Holds adapter positions in the grouped list, headers included, so it is only meaningful
     * against the list currently in the adapter.
     */
    public final SelectionState selection = new SelectionState();
    public ListAdapter adapter;
    public RecyclerView recyclerView;
    public DragSelectHelper dragSelector;
    public EditText searchInput;
    public View emptyView;
    /**
     * Last emptiness applied by updateEmptyState; it starts false, so the first empty result is
     * the first one that changes the toolbar and the select action.
     */
    public boolean emptyState;
    public ActionBarView actionBar;
    public ActionBarView.ActionItem selectModeAction;
    public ActionBarView.ActionItem selectAllAction;
    public ActionBarView.ActionItem deleteAction;
    /**
     * The same object as the layout returned by onCreateContentView, kept here under its toolbar
     * role.
     */
    public SearchListView searchToolbar;

    /**
     * Null or empty text falls back to the full list. Otherwise the query runs off the main thread
     * and its result is grouped and applied on the main thread, bound to the view's lifecycle
     * owner.
     */
    private void search(String s) {
        if (s == null || s.isEmpty()) {
            reload();
            return;
        }
        Single.fromCallable(() -> repository.search(s))
                .subscribeOn(TaskExecutor.io())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(items -> {
                    submitList(buildGroupedList(items));
                    updateEmptyState(items.isEmpty());
                }, e -> Logger.error(e));
    }

    private void submitList(List<Object> items) {
        // A full reset is used when the list flips between empty and non-empty; for example, old
        // empty and new with three entries goes to notifyDataSetChanged. Otherwise a diff animates
        // the changes.
        if (items.isEmpty() != adapter.getItems().isEmpty()) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        } else {
            // The diff is computed before setItems, so the callback still compares the old items
            // with the new ones.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ItemDiffCallback(adapter.getItems(), items));
            adapter.setItems(items);
            result.dispatchUpdatesTo(adapter);
        }
    }

    // Sorts the entries by group and puts a header before each group.
    private List<Object> buildGroupedList(List<PasswordEntry> entries) {
        // Returns an immutable empty list, which the adapter then holds until the next submit.
        if (entries.isEmpty()) {
            return Collections.emptyList();
        }
        // Sorts the caller's list in place. The sort is stable, so entries in one group keep the
        // repository's order.
        Collections.sort(entries, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getGroup(), b.getGroup()));
        List<Object> result = new ArrayList<>();
        String lastCategory = null;
        for (PasswordEntry entry : entries) {
            String currentCategory = entry.getGroup();
            // lastCategory starts null, so the first entry always gets a header. For example,
            // entries e1 "Work", e2 "home" and e3 "Work" become [header home, e2, header Work, e1,
            // e3].
            if (!currentCategory.equals(lastCategory)) {
                lastCategory = currentCategory;
                result.add(new HeaderItem(lastCategory));
            }
            result.add(entry);
        }
        return result;
    }

    /**
     * Same pipeline as search, but over every stored entry.
     */
    private void reload() {
        Single.fromCallable(() -> repository.getAll())
                .subscribeOn(TaskExecutor.io())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(items -> {
                    submitList(buildGroupedList(items));
                    updateEmptyState(items.isEmpty());
                }, e -> Logger.error(e));
    }

    private void updateEmptyState(boolean isEmpty) {
        // The search field stays visible while text is typed, even if nothing matched, so the
        // query can still be edited.
        searchToolbar.setSearchVisible(searchInput.length() > 0 || !isEmpty);
        // The rest runs only when emptiness actually flips, which avoids redundant action bar
        // refreshes.
        if (isEmpty == emptyState) {
            return;
        }
        searchToolbar.setEmpty(isEmpty);
        emptyState = isEmpty;
        // With no rows there is nothing to select, so select mode can't be entered.
        selectModeAction.setDisabled(isEmpty);
        actionBar.refreshItems(selectModeAction);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        repository = AppRepository.passwordStore();
        // skip(1) drops the first emitted text, so the initial list comes from reload at the end
        // of this method. debounce collapses quick typing into one search 100 ms after the last
        // change, and it emits off the main thread, hence observeOn.
        TextChanges.of(searchInput)
                .skip(1L)
                .debounce(100L, TimeUnit.MILLISECONDS)
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(text -> {
                    search(text.toString());
                    // Any text change leaves select mode, because the selected positions belonged
                    // to the previous list.
                    selection.setSelectMode(false);
                }, e -> Logger.error(e));

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ListAdapter(Collections.emptyList());
        // Rows are bound by item class: HeaderItem rows get HeaderBinder, and PasswordEntry rows
        // get the binder below.
        adapter.register(HeaderItem.class, new HeaderBinder());

        PasswordBinder itemBinder = new PasswordBinder();
        itemBinder.setSelection(selection);
        itemBinder.setOnItemClickListener((itemView, position, item) -> {
            PasswordEntry entry = (PasswordEntry) item;
            // In select mode a tap only toggles that row. Outside it, the edit screen opens
            // through RenameCallback after the user confirms.
            if (selection.isSelectMode()) {
                selection.toggle(position);
                adapter.notifyItemChanged(position);
                return;
            }
            String id = entry.getId();
            dialogHelper.confirm(getString(ResourceIds.editConfirmTitle), getString(ResourceIds.editConfirmMessage), new RenameCallback(this, requireContext(), id));
        });
        itemBinder.setOnItemLongClickListener((itemView, position, item) -> {
            PasswordEntry entry = (PasswordEntry) item;
            // In select mode a long press starts drag selection from the pressed row instead of
            // opening the menu.
            if (selection.isSelectMode()) {
                dragSelector.startDragSelection(true, position);
                return true;
            }
            // Menu indexes: 0 copies the title, 1 confirms and then DeleteCallback loads the entry
            // and copies its name, and 2 asks before deleting this one entry.
            DialogBuilder.create(requireContext())
                    .setItems(new String[]{getString(ResourceIds.copyTitle), getString(ResourceIds.copyName), getString(ResourceIds.delete)}, (dialog, viewHolder, which, id) -> {
                        if (which == 2) {
                            DialogBuilder.create(requireContext())
                                    .setTitle(ResourceIds.delete)
                                    .setMessage(getString(ResourceIds.deleteConfirmSingle, entry.getTitle()))
                                    .setPositiveButton(android.R.string.ok, (d, w) -> {
                                        // Reloads only when the store reports that the removal
                                        // succeeded.
                                        if (repository.remove(entry.getId())) {
                                            reload();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                        } else if (which == 0) {
                            Toasts.copyText(requireContext(), entry.getTitle(), ResourceIds.copied);
                        } else if (which == 1) {
                            String id2 = entry.getId();
                            dialogHelper.confirm(getString(ResourceIds.copyName), getString(ResourceIds.copyNameConfirmMessage), new DeleteCallback(this, requireContext(), id2));
                        }
                    })
                    .showAsPopup(itemView);
            // Consumed, so the press doesn't also count as a tap that asks to edit.
            return true;
        });
        adapter.register(PasswordEntry.class, itemBinder);
        recyclerView.setAdapter(adapter);

        actionBar.setOnActionClickListener((actionView, item) -> {
            int id = item.getId();
            if (id == MenuIds.delete) {
                deleteSelected();
                return;
            }
            if (id == MenuIds.select) {
                selection.setSelectMode(!selection.isSelectMode());
                return;
            }
            if (id == MenuIds.selectAll) {
                // Collects only entry positions and skips headers; for example, [header, a, b,
                // header, c] gives [1, 2, 4].
                List<Integer> positions = new ArrayList<>();
                int count = adapter.getItemCount();
                for (int i = 0; i < count; i++) {
                    Object value = adapter.getItems().get(i);
                    if (value instanceof PasswordEntry) {
                        positions.add(i);
                    }
                }
                if (!positions.isEmpty()) {
                    int[] array = positions.stream().mapToInt(Integer::intValue).toArray();
                    // Works as a toggle by count alone: with three entries and three selected it
                    // deselects all, otherwise it selects every entry.
                    if (array.length == selection.count()) {
                        selection.deselect(array);
                    } else {
                        selection.select(array);
                    }
                    // A full refresh, since any number of rows may have changed their checked
                    // state.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Bridges DragSelectHelper to SelectionState. A row is redrawn only when setSelected
        // returns true, and isSelectionEnabled keeps drags off headers and outside select mode.
        DragSelectCallback dragCallbacks = new DragSelectCallback() {
            @Override
            public boolean isSelected(int position) {
                return selection.isSelected(position);
            }

            @Override
            public void setSelected(int position, boolean selected) {
                if (selection.setSelected(position, selected)) {
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public boolean isSelectionEnabled(int position) {
                return selection.isSelectMode() && adapter.getItems().get(position) instanceof PasswordEntry;
            }
        };
        dragSelector = new DragSelectHelper(requireContext(), dragCallbacks);
        // Passes 48dp, positive in right-to-left layouts and negative otherwise.
        dragSelector.setEdgeOffset(ColorUtils2.dpToPx(requireContext(), DeviceUtils.isRtl(requireContext()) ? 48.0F : -48.0F));
        dragSelector.setListener(new DragSelectHelper.Listener() {
            @Override
            public void onDragStart(boolean fromLongClick) {

            }

            @Override
            public void onDragEnd(boolean hasSelection) {

            }
        });
        recyclerView.addOnItemTouchListener(dragSelector);

        selection.setListener(new SelectionState.Listener() {
            @Override
            public void onModeChanged(boolean selectMode) {
                // Redraws every row so the selection markers appear or disappear. Entering select
                // mode recomputes the labels at once from the current count.
                adapter.notifyDataSetChanged();
                updateActions(selectMode);
                if (selectMode) {
                    onCountChanged(selection.count());
                }
            }

            @Override
            public void onCountChanged(int selectedCount) {
                // Recounts the entry rows on each change. selectedAll needs at least one
                // selection, so an empty list with zero selected still shows "select all"; four
                // entries with four selected shows "deselect all".
                int total = 0;
                int count = adapter.getItemCount();
                for (int i = 0; i < count; i += 1) {
                    if (adapter.getItems().get(i) instanceof PasswordEntry) {
                        total += 1;
                    }
                }
                boolean selectedAll = selectedCount > 0 && total == selectedCount;
                selectAllAction.setTitle(getString(selectedAll ? ResourceIds.deselectAll : ResourceIds.selectAll));
                deleteAction.setDisabled(selectedCount <= 0);
                deleteAction.setSelected(selectedCount > 0);
                // Delete reads plainly at zero and carries the count otherwise.
                deleteAction.setTitle(selectedCount == 0 ? getString(ResourceIds.delete) : getString(ResourceIds.deleteCount, selectedCount));
                actionBar.refreshItems(selectAllAction, deleteAction);
            }

            // Select-all and delete exist only in select mode, and the select action's title
            // switches between entering and exiting.
            public final void updateActions(boolean editMode) {
                selectModeAction.setTitle(getString(editMode ? ResourceIds.exitSelect : ResourceIds.select));
                selectAllAction.setHidden(!editMode);
                deleteAction.setHidden(!editMode);
                actionBar.refreshItems(selectModeAction, selectAllAction, deleteAction);
            }
        });

        // Runs last, so every listener and binder is in place before the first results arrive.
        reload();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup parent) {
        // Fills the parent. The search field starts hidden until updateEmptyState finds text or
        // rows.
        SearchListView layout = (SearchListView) new ViewBuilder(new SearchListView(requireContext()),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .build();
        layout.setSearchVisible(false);
        recyclerView = layout.recyclerView;
        recyclerView.setHasFixedSize(true);
        emptyView = layout.emptyView;
        searchInput = layout.searchField;
        actionBar = layout.bottomBar;
        // Select-all and delete start hidden, and delete also starts disabled until something is
        // selected. The select action sits on the right, the other two on the left.
        selectAllAction = new ActionBarView.ActionItem(MenuIds.selectAll, getString(ResourceIds.selectAll));
        selectAllAction.setHidden(true);
        deleteAction = new ActionBarView.ActionItem(MenuIds.delete, getString(ResourceIds.delete));
        deleteAction.setHighlighted(true);
        deleteAction.setDisabled(true);
        deleteAction.setHidden(true);
        selectModeAction = new ActionBarView.ActionItem(MenuIds.select, getString(ResourceIds.select));
        actionBar.addRightItem(selectModeAction);
        actionBar.addLeftItem(selectAllAction);
        actionBar.addLeftItem(deleteAction);
        searchToolbar = layout;
        return layout;
    }

    @Override
    public void onSetupTitleBar(TitleBar toolbar) {
        super.onSetupTitleBar(toolbar);
        TitleHelper.applyTitle(toolbar, getString(ResourceIds.pageTitle));
        // The add button passes a null id to the rename screen.
        toolbar.addItem(new TitleBar.MenuItem(1, 1, IconLoader.load(requireContext(), DrawableIds.add, ResourceIds.addIconTint), getString(ResourceIds.add)), view -> showRenameFragment(null));
    }

    public final void deleteSelected() {
        // Does nothing outside select mode or with no selection.
        if (!selection.isSelectMode() || selection.count() <= 0) {
            return;
        }
        int[] items = selection.takeSelected(true);
        if (items == null || items.length == 0) {
            return;
        }
        String message;
        // One selection names the entry in the message. The cast holds because taps, drags and
        // select-all only select entry rows.
        if (items.length == 1) {
            String title = ((PasswordEntry) adapter.getItems().get(items[0])).getTitle();
            message = getString(ResourceIds.deleteConfirmSingle, title);
        } else {
            message = getString(ResourceIds.deleteConfirmMultiple, items.length);
        }
        DialogBuilder.create(requireContext())
                .setTitle(ResourceIds.delete)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Walks the current adapter list, removes the selected entries from the store
                    // and keeps the rest. Headers are skipped and then rebuilt from the remaining
                    // entries.
                    List<PasswordEntry> remaining = new ArrayList<>();
                    int deleted = 0;
                    int count = adapter.getItemCount();
                    for (int i = 0; i < count; i++) {
                        Object value = adapter.getItems().get(i);
                        if (!(value instanceof PasswordEntry)) {
                            continue;
                        }
                        boolean selected = false;
                        // Checks each row against every selected position.
                        for (int position : items) {
                            selected |= position == i;
                        }
                        if (selected) {
                            if (repository.remove(((PasswordEntry) value).getId())) {
                                deleted++;
                            }
                        } else {
                            remaining.add((PasswordEntry) value);
                        }
                    }
                    // The list is rebuilt only if at least one removal succeeded. Select mode ends
                    // either way.
                    if (deleted > 0) {
                        updateEmptyState(remaining.isEmpty());
                        submitList(buildGroupedList(remaining));
                    }
                    selection.setSelectMode(false);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public final void showRenameFragment(String id) {
        // Registers the listener under "result" before the screen opens. It reloads only when the
        // returned bundle holds a non-null "result" string, then removes itself after the first
        // delivery.
        getParentFragmentManager().setFragmentResultListener("result", SearchFragment.this, (requestKey, result) -> {
            String r = result.getString("result", null);
            if (r != null) {
                reload();
            }
            getParentFragmentManager().clearFragmentResultListener("result");
        });
        // A null id comes from the add button; RenameFragment.createArguments receives it
        // unchanged.
        FragmentUtils.open(this, RenameFragment.class, RenameFragment.createArguments(id));
    }
}

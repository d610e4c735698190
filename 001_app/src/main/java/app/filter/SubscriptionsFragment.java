/*
 * Manages the list of filter subscriptions. It shows them under an update-interval row, lets the
 * user tick, add, edit, delete and download them, and saves the list to the filter store. items
 * holds the Setting objects; buildDisplayList wraps them with the interval row and a header, and
 * applyItems diffs that display list into the adapter. Every edit sets dirty, and saveIfDirty
 * writes a copy of the list in the background on pause or after a batch update. Downloads run on a
 * background scheduler and report back on the main thread, where each result is matched to its
 * entry by URL.
 */
package app.filter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import autodispose2.ObservableSubscribeProxy;
import autodispose2.SingleSubscribeProxy;

import items.HeaderBinder;
import items.HeaderItem;
import items.SettingItem;
import items.SettingItemBinder;

import com.valmeno.support.utils.ColorUtils;
import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.utils.Toasts;
import com.valmeno.support.widget.TitleBar;

import downloadview.ContentDiffCallback;
import downloadview.FileItemBinder;

import app.url.UrlHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import mark.via.settings.search.SettingsSearchLocator;
import mark.via.settings.search.SearchIndexBuilder;

import base.BaseFragment;

import adblock.FilterStore;

import rx.LifecycleScopes;

import model.Setting;

import dialog.DialogBuilder;

import prefs.AppPrefs;

import adapter.ListAdapter;

import app.util.FileStore;
import app.util.StorageHelper;
import app.util.TitleHelper;

import sources.SettingDataSource;
import sources.SettingHelper;

import app.resources.ResourceIds;
import app.resources.ArrayIds;
import app.resources.DrawableIds;

import executor.TaskExecutor;
import logging.Logger;
import repository.AppRepository;
import io.reactivex.rxjava3.core.Observable;
import mainthread.UiSchedulers;
import icons.IconLoader;

public class SubscriptionsFragment extends BaseFragment {
    public AppPrefs prefs;
    public FilterStore filterStore;
    /**
     * Holds the subscriptions alone, without the interval row and header. Positions returned by
     * findItemIndex refer to this list.
     */
    public List items;
    public ListAdapter adapter;
    /**
     * Set by any change to the subscriptions and cleared when saveIfDirty starts a save.
     */
    public boolean dirty = false;
    /**
     * Stops updateSubscriptions from starting a second batch while one is running.
     */
    public boolean updating = false;

    /**
     * Id 2 matches the update interval row that buildDisplayList creates.
     */
    public static List createSearchItems(Context context) {
        int[] path = {ResourceIds.settingsTitle, ResourceIds.filterTitle, ResourceIds.subscriptionsTitle};
        SearchIndexBuilder search = new SearchIndexBuilder(context, SubscriptionsFragment.class, path);
        search.add(2, ResourceIds.updateInterval);
        return search.build();
    }

    /**
     * An empty filter store is seeded with the default and local subscriptions. Otherwise the saved
     * ones are loaded.
     */
    private void reloadItems() {
        items.clear();

        if (filterStore.isEmpty()) {
            items.addAll(SettingDataSource.merge(FileStore.getDefaultSubscriptions(requireContext()), StorageHelper.getLocalSubscriptions(requireContext())));
        } else {
            items.addAll(filterStore.getSubscriptions());
        }

        applyItems(buildDisplayList());
    }

    /**
     * Diffs the adapter's current list against the new one, swaps the list in, then dispatches the
     * changes so only affected rows update. An empty list turns on the empty state.
     */
    private void applyItems(List items) {
        ContentDiffCallback callback = new ContentDiffCallback(this.adapter.getItems(), items);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(callback);
        adapter.setItems(items);
        result.dispatchUpdatesTo(adapter);
        setEmpty(items.isEmpty());
    }

    /**
     * Maps the stored milliseconds to the highest interval whose day threshold they reach. For
     * example, 5 days (432000000 ms) passes 0, 1 and 3 days but not 7, so the index is 2. Anything
     * below one day, negatives included, gives 0.
     */
    public final int getFilterIndex() {
        long time = prefs.getLong("filter_subscriptions");
        // Update intervals in days
        int[] values = {0, 1, 3, 7, 15};
        int selected = 0;

        for (int i = 0; i < values.length; i++) {
            if (time >= (long) values[i] * 86400000L) {
                selected = i;
            }
        }

        return selected;
    }

    /**
     * Returns the position in items of the first entry whose URL equals path, ignoring case. Null,
     * empty or unmatched paths give -1.
     */
    public final int findItemIndex(String path) {
        if (path != null) {
            if (!path.isEmpty()) {
                int size = items.size();

                for (int i = 0; i < size; i++) {
                    if (path.equalsIgnoreCase(((Setting) items.get(i)).getUrl())) {
                        return i;
                    }
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Only the tick and the dirty flag change here; the list itself is saved later by saveIfDirty.
     */
    public final void toggleItem(View view, int index, Setting item) {
        dirty = true;
        item.setChecked(!item.isChecked());
        adapter.notifyItemChanged(index);
    }

    /**
     * The long-press menu's entries 0 to 4 view the rules, download, edit, copy the URL and
     * delete. The nested checks below pick the branch by that position.
     */
    public final boolean showItemMenu(View view, int index, Setting item) {
        DialogBuilder.create(requireContext()).setItems(new String[]{
                getString(ResourceIds.viewRules),
                getString(ResourceIds.update),
                getString(ResourceIds.edit),
                getString(ResourceIds.copyUrl),
                getString(ResourceIds.delete)
        }, (dialog, actionView, it, extra) -> {
            if (it != 0) {
                if (it != 1) {
                    if (it != 2) {
                        if (it != 3) {
                            if (it != 4) return;

                            // The confirmation names the entry by its title, or by the URL's host
                            // name when it has no title.
                            String host = item.getTitle() != null ? item.getTitle() : UrlHelper.INSTANCE.getHostname(item.getUrl());
                            String message = getString(ResourceIds.deleteConfirm, host);

                            Toasts.confirm(
                                    requireContext(),
                                    ResourceIds.delete,
                                    message,
                                    (snackbarView, extraView) -> {
                                        // The index is looked up again at confirmation time, since
                                        // the list may have changed while the prompt was open. An
                                        // entry that is already gone is left alone.
                                        int removeIndex = findItemIndex(item.getUrl());
                                        if (removeIndex < 0) return;
                                        items.remove(removeIndex);
                                        FileStore.deleteFile(item.getFile());
                                        dirty = true;
                                        applyItems(buildDisplayList());
                                    }
                            );
                            return;
                        }

                        Toasts.copyToClipboard(requireContext(), item.getUrl(), ResourceIds.urlCopied);
                    } else {
                        showEditDialog(index, item);
                    }
                    return;
                }

                Toasts.toast(requireContext(), ResourceIds.updating);

                // The subscription is bound to the view lifecycle, so a result arriving after the
                // view is destroyed is dropped. An index below zero means the download failed or
                // the entry was removed in the meantime.
                ObservableSubscribeProxy lifecycle = (ObservableSubscribeProxy) createUpdateTask(item)
                        .observeOn(UiSchedulers.mainThread())
                        .to(LifecycleScopes.from(getViewLifecycleOwner()));

                lifecycle.subscribe(state -> {
                    int updateIndex = (Integer) state;
                    if (updateIndex < 0) return;
                    // The refreshed entry is saved with the list, which re-reads its rules.
                    dirty = true;
                    applyItems(buildDisplayList());
                }, error -> {
                    Logger.error((Throwable) error);
                });
                return;
            }

            // Entry 0 opens the rule list for this subscription's file.
            Bundle args = FileListFragment.newArguments(item.getFile(), item.getTitle());
            FragmentUtils.open(this, FileListFragment.class, args);
        }).showAsDropDown(view);

        return true;
    }

    /**
     * Clears dirty before saving. The background task gets a new list of new Setting objects built
     * from each entry, so it does not iterate the live items list that the main thread keeps
     * editing.
     */
    public final void saveIfDirty() {
        if (dirty) {
            dirty = false;

            List copy = new ArrayList(items.size());
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                Setting item = (Setting) iterator.next();
                copy.add(new Setting(item));
            }

            TaskExecutor.execute(() -> {
                filterStore.saveSubscriptions(copy);
            });
        }
    }

    /**
     * A choice is stored as its day count times 86400000 ms, under the key that getFilterIndex
     * reads; for example, choice 3 stores 7 days, 604800000 ms. The display list is then rebuilt
     * so the interval row shows the new label.
     */
    public final void showFilterDialog(SettingItem item, int index) {
        DialogBuilder.create(requireContext())
                .setTitle(ResourceIds.updateInterval)
                .setSingleChoiceItems(ArrayIds.updateIntervals, getFilterIndex(), (dialog, view, it, extra) -> {
                    int[] values = {0, 1, 3, 7, 15};
                    prefs.putLong("filter_subscriptions", (long) values[it] * 86400000L);
                    applyItems(buildDisplayList());
                })
                .show();
    }

    /**
     * Downloads every ticked subscription in one batch. The updating flag blocks overlapping runs
     * and is cleared when nothing is ticked, on error, or on completion.
     */
    public final void updateSubscriptions() {
        if (updating) return;

        updating = true;
        List selected = new ArrayList();
        Iterator iterator = items.iterator();

        while (iterator.hasNext()) {
            Setting item = (Setting) iterator.next();
            if (item.isChecked()) selected.add(item);
        }

        if (selected.size() == 0) {
            updating = false;
            return;
        }

        // The current time is written under filter_subscriptions before any download starts.
        prefs.putTimestamp("filter_subscriptions", System.currentTimeMillis());
        Toasts.toast(requireContext(), ResourceIds.updateStarted);

        ((ObservableSubscribeProxy) Observable.fromIterable(selected)
                .flatMap(item -> createUpdateTask((Setting) item))
                .filter(index -> (Integer) index >= 0)
                .subscribeOn(TaskExecutor.background())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(this)))
                .subscribe(index -> {
                    // Runs once per successful download, because negative indexes are filtered out
                    // above. Each run marks the list dirty and redraws it.
                    dirty = true;
                    applyItems(buildDisplayList());
                }, error -> {
                    // An error ends the whole batch without saving, and unsaved changes wait for
                    // the next saveIfDirty, such as the one in onPause.
                    Logger.error((Throwable) error);
                    updating = false;
                }, () -> {
                    // This toast depends on dirty, which can also have been set by edits made
                    // before the batch.
                    if (dirty) {
                        Toasts.toast(requireContext(), ResourceIds.updateFinished);
                    }

                    saveIfDirty();
                    updating = false;
                });
    }

    /**
     * Downloads the entry's URL into its file on a background thread. On success it refreshes the
     * entry and emits its URL; on failure it emits an empty string. The last map runs on the main
     * thread and turns that URL into the entry's current position in items, so both a failure and
     * a removed entry give -1.
     */
    public final Observable createUpdateTask(Setting item) {
        return Observable.just(item)
                .map(setting -> {
                    Setting current = (Setting) setting;
                    if (SettingHelper.download(current.getUrl(), current.getFile())) {
                        SettingHelper.refresh(current);
                        return current.getUrl();
                    } else {
                        return "";
                    }
                })
                .subscribeOn(TaskExecutor.background())
                .observeOn(UiSchedulers.mainThread())
                .map(url -> findItemIndex((String) url));
    }

    @Override
    public void onPause() {
        // Pending changes are saved before super.onPause().
        saveIfDirty();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // items is created here, so methods that read it must not run before the view exists.
        items = new ArrayList();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter starts empty, so the first applyItems diffs from nothing and inserts every
        // row.
        adapter = new ListAdapter(Collections.emptyList());

        SettingItemBinder settingsBinder = new SettingItemBinder();
        // A settings row with id 1 starts a batch update; any other id, such as the interval row
        // 2, opens the interval chooser.
        settingsBinder.setOnItemClickListener((binderView, index, item) -> {
            if (((SettingItem) item).getId() == 1) {
                updateSubscriptions();
                return;
            }

            showFilterDialog((SettingItem) item, index);
        });

        adapter.register(SettingItem.class, settingsBinder);

        HeaderBinder headerBinder = new HeaderBinder();
        adapter.register(HeaderItem.class, headerBinder);

        FileItemBinder fileBinder = new FileItemBinder();

        // Tapping a subscription only toggles its tick; a long press opens the action menu.
        fileBinder.setOnItemClickListener((binderView, index, item) -> {
            toggleItem(binderView, index, (Setting) item);
        });

        fileBinder.setOnItemLongClickListener((binderView, index, item) -> {
            return showItemMenu(binderView, index, (Setting) item);
        });

        adapter.register(Setting.class, fileBinder);

        recyclerView.setAdapter(adapter);
        SettingsSearchLocator.attach(this, recyclerView);
        // Runs last, after every binder is registered and the adapter is attached.
        reloadItems();
    }

    @Override
    public void onSetupTitleBar(TitleBar builder) {
        super.onSetupTitleBar(builder);
        TitleHelper.setTitleFromRes(builder, ResourceIds.subscriptionsTitle);

        TitleBar.Action addIcon = TitleBar.Action.of(
                IconLoader.load(requireContext(), DrawableIds.add, ResourceIds.addIconTint),
                getString(ResourceIds.add)
        );

        builder.addAction(addIcon, view -> {
            showAddDialog();
        });

        // The second title-bar action has no icon and runs the same batch update as a settings row
        // with id 1.
        TitleBar.Action downloadIcon = new TitleBar.Action(
                ColorUtils2.generateId(),
                0,
                null,
                getString(ResourceIds.update)
        );

        builder.addAction(downloadIcon, view -> {
            updateSubscriptions();
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Android calls onAttach before onViewCreated, so whatever is injected here is in place
        // when reloadItems reads filterStore.
        AppRepository.from(context).injectSubscriptions(this);
    }

    /**
     * Offers the built-in and local subscriptions that are not already in items, followed by a
     * custom entry. For example, with two candidates the options are those two titles plus the
     * custom text at position 2, which matches which >= size.
     */
    public final void showAddDialog() {
        final SingleSubscribeProxy lifecycle = (SingleSubscribeProxy)
                Observable.fromIterable(SettingDataSource.merge(FileStore.getDefaultSubscriptions(requireContext()), StorageHelper.getLocalSubscriptions(requireContext())))
                .filter(item -> !items.contains(item))
                .toList()
                .to(LifecycleScopes.from(getViewLifecycleOwner()));

        lifecycle.subscribe(result -> {
            final List existing = (List) result;
            final int size = existing.size();

            // When no candidates are left, the URL dialog opens directly.
            if (size == 0) {
                showEditDialog(-1, null);
                return;
            }

            String[] options = new String[size + 1];

            for (int i = 0; i < size; i++) {
                options[i] = ((Setting) existing.get(i)).getTitle();
            }

            options[size] = getString(ResourceIds.customSubscription);

            DialogBuilder.create(requireContext())
                    .setTitle(ResourceIds.addSubscription)
                    .setItems(options, (dialog, view, which, extra) -> {
                        if (which >= size) {
                            showEditDialog(-1, null);
                            return;
                        }
                        int total = this.items.size();
                        // The chosen candidate is appended and marked for saving; nothing is
                        // downloaded here.
                        this.items.add((Setting) existing.get(which));
                        applyItems(buildDisplayList());
                        this.dirty = true;
                    })
                    .show();

        }, error -> {
            Logger.error((Throwable) error);
        });
    }

    /**
     * Puts the interval row at position 0 and a header at position 1 ahead of the subscriptions,
     * but only when there is at least one. With three subscriptions the display list has five
     * rows; with none it is empty, so the empty state shows.
     */
    public final List buildDisplayList() {
        List display = new ArrayList();

        if (items.size() > 0) {
            SettingItem filterItem = new SettingItem(
                    2,
                    getString(ResourceIds.updateInterval),
                    ColorUtils.getArrayItem(requireContext(), ArrayIds.updateIntervals, getFilterIndex())
            );

            display.add(0, filterItem);
            display.add(1, new HeaderItem(getString(ResourceIds.subscriptionsTitle)));
        }

        display.addAll(items);
        return display;
    }

    /**
     * index is only compared with zero to choose between adding and editing; the slot to replace
     * is found later from the entry's old URL.
     */
    public final void showEditDialog(int index, Setting item) {
        final boolean create = (index < 0 || item == null);

        // Auto-dismiss is off, so an invalid or duplicate URL leaves the dialog open for
        // correction; a saved URL closes it.
        DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setTitle(create ? ResourceIds.addSubscription : ResourceIds.editSubscription)
                .addInput(
                        1,
                        (create ? "https://" : item.getUrl()),
                        ResourceIds.urlHint,
                        3
                )
                .setAutoDismiss(false)
                .setPositiveButton(android.R.string.ok, (dialog, input) -> {
                    String url = input.values[0];

                    if (!UrlHelper.INSTANCE.isValidUrl(url)) {
                        Toasts.toast(requireContext(), ResourceIds.invalidUrl);
                        return;
                    }

                    // For a new entry oldPath is null, so findItemIndex gives -1 and the entry is
                    // appended below.
                    String oldPath = (item == null) ? null : item.getUrl();

                    String normalized = UrlHelper.INSTANCE.normalizeUrl(url, null);

                    // The check uses the normalized URL and ignores case, so two spellings that
                    // normalize alike count as one subscription.
                    if (findItemIndex(normalized) >= 0) {
                        Toasts.toast(requireContext(), ResourceIds.subscriptionExists);
                        return;
                    }

                    int existing = findItemIndex(oldPath);
                    Setting target = item;

                    // A new entry gets its own file, named by a random UUID with a .txt suffix.
                    if (create) {
                        target = new Setting();
                        target.setFile(FileStore.newFile(
                                requireContext(),
                                UUID.randomUUID() + ".txt"
                        ));
                    }

                    target.setUrl(normalized);

                    if (existing < 0) {
                        items.add(target);
                    } else {
                        items.set(existing, target);
                    }

                    applyItems(buildDisplayList());
                    dirty = true;
                    builder.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

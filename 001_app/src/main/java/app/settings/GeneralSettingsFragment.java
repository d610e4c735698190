/*
 * Builds and runs the general settings list. populateItems fills a ListAdapter with SettingItem
 * rows keyed by numeric ids, and onItemClick dispatches on those ids to dialogs that write the
 * injected AppPrefs and refresh the clicked row. Rows whose values need slow lookups (user agent
 * label, downloader and video-player choices) are filled in later by Singles that run on the io
 * scheduler, are observed on the main thread and are bounded by the view or fragment lifecycle.
 * Bookmarks move as HTML and full backups as zip files through document launchers. These share one
 * progress dialog, a backupFlags bitmask and an optional password hash handed over by
 * DownloadPathCallback. buildSettingsItems lists the same row ids and titles for the settings
 * search index.
 */
package app.settings;


import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.chat.SettingsIndexFragment;
import items.SettingItemBinder;
import items.SettingItem;
import items.SwitchBinder;
import items.SwitchItem;

import com.valmeno.support.utils.ColorUtils;
import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.utils.SortKeys;
import com.valmeno.support.utils.Toasts;
import com.valmeno.support.widget.TitleBar;

import app.url.UrlHelper;



import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;


import mark.via.data.backup2.ZipBackupManager;
import mark.via.download.DownloaderRegistry;
import mark.via.settings.search.SearchIndexBuilder;
import mark.via.settings.search.SettingsSearchLocator;

import base.BaseListFragment;


import repository.AppRepository;



import dialog.DialogBuilder;
import dialogs.ConfirmDialog;
import dialogs.ConfirmDialogImpl;
import documents.CreateDocumentLauncher;
import documents.OpenDocumentLauncher;
import u4.AppDatabase;
import app.AppFiles;

import prefs.AppPrefs;
import prefs.AppSettings;
import prefs.AppPrefs.AppSettingsEditor;

import androidx.core.util.Pair;

import app.resources.ArrayIds;
import app.resources.ResourceIds;

import adapter.ListAdapter;

import app.util.AppRestarter;
import app.util.DeviceHelper;
import app.util.FileStore;
import util.IntentUtils;
import app.util.LanguageNames;
import app.util.StartupHelper;
import app.util.Timestamps;
import app.util.TitleHelper;
import app.util.UriUtils;
import app.util.ActionDispatcher;
import app.util.BookmarkIo;


import logging.Logger;

import executor.TaskExecutor;
import mainthread.UiSchedulers;
import rx.LifecycleScopes;
import io.reactivex.rxjava3.core.Single;

public class GeneralSettingsFragment extends BaseListFragment {
    /**
     * Created as a field initializer, so it is registered while the fragment is constructed, as
     * the AndroidX result API requires. For a picked tree it takes persistable read and write
     * permission so the URI stays usable after a restart. It then stores the URI string as the
     * download directory and refreshes row 14. A cancelled pick delivers null and changes nothing.
     */
    public final ActivityResultLauncher directoryPicker = registerForActivityResult(
        new ActivityResultContracts.OpenDocumentTree(),
        uri -> {
            if (uri == null) return;
            requireContext().getContentResolver().takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );
            this.settings.setDownloadDirectory(uri.toString());
            refreshDownloadDirItem();
        }
    );
    /**
     * exportOrConfirm shows this before a password-protected export, with DownloadPathCallback as
     * the success callback.
     */
    public final ConfirmDialog confirmDialog = new ConfirmDialogImpl(this);
    /**
     * Position in playerEntries of the chosen video player, used to preselect an entry in the row
     * 27 dialog. It is reset to 0 whenever the list is rebuilt.
     */
    public int playerIndex;
    /**
     * Pairs of package name and label. Once filled, index 0 is the default entry with an empty
     * package. The field is final, so it is only ever cleared and refilled.
     */
    public final List playerEntries;
    public AppPrefs settings;
    /**
     * Shared index into both rows of downloaderChoices.
     */
    public int downloaderIndex;
    public ListAdapter adapter;
    /**
     * Two parallel arrays: [0] holds the values stored by setDownloader and [1] their labels, so
     * the same index selects a value and its label.
     */
    public String[][] downloaderChoices;
    /**
     * Salted password hash set through setBackupPassword just before exportZip. writeZipBackup
     * takes it once and resets the field to null.
     */
    public String backupPassword;
    /**
     * Built lazily by getBackupManager and then reused for every backup and restore.
     */
    public ZipBackupManager backupManager = null;
    /**
     * Bitmask of what a zip backup contains, set by the chooseBackupFlags dialog. Bit 0x20 is the
     * one that makes exportOrConfirm ask for a password first.
     */
    public int backupFlags = 0;
    /**
     * Passed to ZipBackupManager (in two argument slots) and to the legacy text restore.
     */
    public AppDatabase database;
    /**
     * Source and target of the HTML bookmark export and import.
     */
    public AppDatabase bookmarkDatabase;

    /**
     * Shared by all background tasks. It is created on first show and set to null on dismiss, so
     * the next task builds a fresh dialog.
     */
    public DialogBuilder progressDialog = null;

    /**
     * The dialog is not cancelable by back press or by touching outside, so it stays up until the
     * task's callback dismisses it. An existing builder that was not yet dismissed is shown again
     * instead of creating a second one.
     */
    private void showProgress() {
        if (progressDialog != null) {
            progressDialog.show();
        } else {
            progressDialog = DialogBuilder
                .with(requireContext())
                .setProgressMessage(ResourceIds.hi)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * Nulling the field makes a second call do nothing, which matters because both success and
     * error paths call this.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Takes a file name and a callback receiving the chosen URI and display name. It is used only
     * by exportHtml.
     */
    public final CreateDocumentLauncher htmlExporter =
        new CreateDocumentLauncher(this, "text/html");
    public final OpenDocumentLauncher fileImporter =
        new OpenDocumentLauncher(this);
    /**
     * Set once in onViewCreated, so every export file name made during one visit to the screen
     * ends with the same suffix.
     */
    public String timestamp = "";

    /**
     * Joins string g1, string j and the timestamp with underscores. For example, strings "A" and
     * "B" with timestamp T give "A_B_T.html". The create-document screen then returns the chosen
     * URI and name to writeHtmlFile.
     */
    private void exportHtml() {
        String filename =
            requireContext().getResources().getString(ResourceIds.g1) +
            "_" +
            requireContext().getResources().getString(ResourceIds.j) +
            "_" +
            timestamp +
            ".html";
        htmlExporter.create(filename, (uri, name) ->
            writeHtmlFile(uri, name)
        );
    }

    /**
     * Writes every folder and bookmark on the io scheduler. The callable catches and logs its own
     * exceptions, so it returns 0 on failure and the written count otherwise. The result is
     * observed on the main thread until ON_DESTROY. A null URI (cancelled save) returns before any
     * progress is shown.
     */
    private void writeHtmlFile(Uri uri, String displayName) {
        if (uri == null) return;
        showProgress();
        Single.fromCallable(
            () -> {
                // Starts at 0 so that an exception before writeHtml returns is reported as
                // failure.
                int count = 0;
                try (
                    OutputStream out = UriUtils.openOutputStream(requireContext(), uri)
                ) {
                    Pair entries =
                        Pair.create(
                            bookmarkDatabase.getFolders(),
                            bookmarkDatabase.getBookmarks()
                        );
                    count = BookmarkIo.writeHtml(out, entries);
                } catch (Exception e) {
                    Logger.error(e);
                }
                return count;
            }
        )
            .subscribeOn(TaskExecutor.io())
            .observeOn(UiSchedulers.mainThread())
            .to(LifecycleScopes.until(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(
                result -> {
                    dismissProgress();
                    // Zero means nothing was written or an error occurred. A negative count only
                    // dismisses the progress dialog.
                    if (result == 0) {
                        Toasts.toast(
                            requireContext(),
                            ResourceIds.W8
                        );
                    } else if (result > 0) {
                        // The dialog message embeds the display name, so without one a plain toast
                        // is shown instead.
                        if (displayName == null) {
                            Toasts.toast(
                                requireContext(),
                                ResourceIds.O1
                            );
                            return;
                        }
                        Toasts.showDialog(
                            requireContext(),
                            getString(ResourceIds.I3),
                            getString(ResourceIds.h5, displayName)
                        );
                    }
                },
                throwable -> {
                    dismissProgress();
                    Logger.error(throwable);
                }
            );
    }

    /**
     * Static so the search index can be built without a fragment instance. Each add pairs a row id
     * with its title resource, and any further strings are extra search terms. The ids match the
     * rows populateItems creates, in the same order.
     */
    public static List buildSettingsItems(Context context) {
        SearchIndexBuilder builder = new SearchIndexBuilder(
            context,
            GeneralSettingsFragment.class,
            new int[] { ResourceIds.Fc }
        );

        builder.add(26, ResourceIds.Id);
        // Row 2 is registered under an explicit key string instead of this class, with three extra
        // search terms after the title.
        builder.addWithKey(
            "mark.via.settings.site.UserAgentSettingsFragment.1",
            2,
            ResourceIds.E0,
            "UA",
            "user agent",
            "\u6d4f\u89c8\u5668\u6807\u8bc6"
        );
        builder.add(3, ResourceIds.l2);
        builder.add(4, ResourceIds.F1);
        builder.add(5, ResourceIds.Xc);
        builder.add(36, ResourceIds.ta);
        builder.add(6, ResourceIds.Q);
        builder.add(30, ResourceIds.ab);
        builder.add(32, ResourceIds.Ug);
        builder.add(28, ResourceIds.d3);
        builder.add(37, ResourceIds.c3);
        builder.add(9, ResourceIds.H7, "language");
        builder.add(10, ResourceIds.D6);
        builder.add(31, ResourceIds.nc);
        builder.add(34, ResourceIds.T0);
        builder.add(13, ResourceIds.ca);
        builder.add(14, ResourceIds.Z3, "\u4e0b\u8f7d\u76ee\u5f55", "\u4e0b\u8f7d\u8def\u5f84", "download directory");
        builder.add(15, ResourceIds.C0);
        builder.add(27, ResourceIds.p5);
        builder.add(18, ResourceIds.m2);
        builder.add(35, ResourceIds.W5);
        builder.add(19, ResourceIds.Gc);
        builder.add(20, ResourceIds.X6);
        builder.add(21, ResourceIds.S6);
        builder.add(22, ResourceIds.i5);
        builder.add(23, ResourceIds.Bb, "\u6062\u590d\u6807\u7b7e", "\u4fdd\u7559\u6807\u7b7e");
        builder.add(33, ResourceIds.Sc);
        builder.add(24, ResourceIds.Ac);
        return builder.build();
    }

    /**
     * Rebuilds every row from the current settings in display order and replaces the adapter
     * contents. It runs from onViewCreated and again after a successful restore. Rows 15 and 27
     * start disabled with initial values that loadLists replaces, and the row 2 summary is filled
     * afterwards by refreshUserAgentItem.
     */
    private void populateItems() {
        List rows = new ArrayList<>();
        rows.add(
            new SettingItem(
                26,
                getString(
                    ResourceIds.Id
                )
            )
        );
        rows.add(
            new SettingItem(
                2,
                getString(
                    ResourceIds.E0
                )
            )
        );
        rows.add(
            new SettingItem(
                3,
                getString(
                    ResourceIds.l2
                )
            )
        );
        rows.add(
            new SettingItem(
                4,
                getString(
                    ResourceIds.F1
                )
            )
        );
        rows.add(
            new SettingItem(
                5,
                getString(
                    ResourceIds.Xc
                )
            )
        );
        rows.add(
            new SettingItem(
                36,
                getString(
                    ResourceIds.ta
                )
            )
        );
        rows.add(
            new SettingItem(
                6,
                getString(
                    ResourceIds.Q
                )
            )
        );
        rows.add(
            new SettingItem(
                30,
                getString(
                    ResourceIds.ab
                )
            )
        );
        rows.add(
            new SettingItem(
                32,
                getString(
                    ResourceIds.Ug
                )
            )
        );
        rows.add(
            new SettingItem(
                28,
                getString(
                    ResourceIds.d3
                )
            )
        );
        rows.add(
            new SettingItem(
                37,
                getString(
                    ResourceIds.c3
                )
            )
        );
        // The summary passes string T5 as the second argument of displayName, the same string
        // chooseLanguage gives the empty language tag.
        rows.add(
            new SettingItem(
                9,
                getString(
                    ResourceIds.H7
                ),
                LanguageNames.displayName(
                    settings.getLanguage(),
                    getString(ResourceIds.T5)
                )
            )
        );
        // Homepage type 3 is the typed URL, so its summary is the URL itself. Other types show the
        // entry at that index of array d, the array chooseHomepage offers.
        int theme = settings.getHomepageType();
        String themeName = (theme == 3)
            ? settings.getHomepageUrl()
            : ColorUtils.getArrayString(requireContext(), ArrayIds.d, theme);
        rows.add(
            new SettingItem(
                10,
                getString(
                    ResourceIds.D6
                ),
                themeName
            )
        );
        rows.add(
            new SettingItem(
                31,
                getString(
                    ResourceIds.nc
                )
            )
        );
        rows.add(
            new SettingItem(
                34,
                getString(
                    ResourceIds.T0
                )
            )
        );
        // The startup mode is stored 1-based while array g is 0-based, hence the -1: a stored mode
        // of 2 shows entry 1. When StartupHelper reports it is unavailable, entry 0 is shown and
        // the row is disabled.
        boolean restoreEnabled = StartupHelper.isAvailable(requireContext());
        int savedVal = restoreEnabled ? settings.getStartupMode() - 1 : 0;
        SettingItem restoreRow = new SettingItem(
            13,
            getString(
                ResourceIds.ca
            ),
            ColorUtils.getArrayString(requireContext(), ArrayIds.g, savedVal)
        );
        restoreRow.setDisabled(!restoreEnabled);
        rows.add(restoreRow);
        rows.add(
            new SettingItem(
                14,
                getString(
                    ResourceIds.Z3
                ),
                settings.getDownloadDirectoryLabel(requireContext())
            )
        );
        // Initial table with one empty value labelled Q1. The row stays disabled until loadLists
        // calls updateItemValue, which also enables it.
        downloaderChoices = new String[][] {
            { "" },
            {
                getString(
                    ResourceIds.Q1
                ),
            },
        };
        downloaderIndex = 0;
        SettingItem downloaderRow = new SettingItem(
            15,
            getString(
                ResourceIds.C0
            ),
            downloaderChoices[1][downloaderIndex]
        );
        downloaderRow.setDisabled(true);
        rows.add(downloaderRow);
        // Same pattern for the player: a single default entry with an empty package, kept disabled
        // until loadLists replaces the list.
        playerEntries.clear();
        playerEntries.add(
            Pair.create(
                "",
                getString(
                    ResourceIds.Ja
                )
            )
        );
        playerIndex = 0;
        SettingItem playerRow = new SettingItem(
            27,
            getString(
                ResourceIds.p5
            ),
            (String) ((Pair) playerEntries.get(playerIndex)).second
        );
        playerRow.setDisabled(true);
        rows.add(playerRow);
        rows.add(
            new SettingItem(
                18,
                getString(
                    ResourceIds.m2
                )
            )
        );
        rows.add(
            new SettingItem(
                35,
                getString(
                    ResourceIds.W5
                ),
                settings.getDefaultBrowserLabel()
            )
        );
        rows.add(
            new SettingItem(
                19,
                getString(
                    ResourceIds.Gc
                ),
                getString(
                    ResourceIds.P9
                )
            )
        );
        rows.add(
            new SettingItem(
                20,
                getString(
                    ResourceIds.X6
                )
            )
        );
        rows.add(
            new SettingItem(
                21,
                getString(
                    ResourceIds.S6
                )
            )
        );
        rows.add(
            new SettingItem(
                22,
                getString(
                    ResourceIds.i5
                ),
                getString(
                    ResourceIds.j5
                )
            )
        );
        rows.add(
            new SettingItem(
                23,
                getString(
                    ResourceIds.Bb
                ),
                ColorUtils.getArrayString(requireContext(), ArrayIds.f, settings.getRestoreTabsMode())
            )
        );
        // The only switch row. toggleItem flips it and writes the state through the settings
        // editor.
        rows.add(
            new SwitchItem(
                33,
                getString(
                    ResourceIds.Sc
                ),
                getString(
                    ResourceIds.Tc
                ),
                settings.edit().isEnabled()
            )
        );
        rows.add(
            new SettingItem(
                24,
                getString(
                    ResourceIds.Ac
                )
            )
        );
        // notifyAllChanged redraws the whole new list. The user-agent and zoom summaries are
        // refreshed after setItems, because they look their rows up by id in the new list.
        adapter.setItems(rows);
        adapter.notifyAllChanged();
        refreshUserAgentItem();
        refreshZoomItem();
    }

    /**
     * Only sets AppSettings' bookmarks-changed flag. importHtml calls it after a successful
     * import.
     */
    public final void markRestartNeeded() {
        AppSettings.get().setBookmarksChanged(true);
    }

    /**
     * Needs the adapter to exist. A missing row makes indexOfItem return -1, which getItem turns
     * into null, so nothing is updated. Unlike updateItemValue, this does not change the row's
     * disabled state.
     */
    public final void refreshDownloadDirItem() {
        int idx = indexOfItem(14);
        SettingItem item = getItem(idx);
        if (item == null) return;
        item.setSummary(settings.getDownloadDirectoryLabel(requireContext()));
        adapter.notifyItemUpdated(idx);
    }

    /**
     * Meant for rows that start disabled with an initial value. Setting the real summary also
     * enables the row. Any missing piece (adapter, index, item) ends the call quietly.
     */
    public final void updateItemValue(int id, String value) {
        if (adapter == null) return;
        int idx = indexOfItem(id);
        if (idx < 0) return;
        SettingItem item = getItem(idx);
        if (item == null) return;
        item.setSummary(value);
        item.setDisabled(false);
        adapter.notifyItemUpdated(idx);
    }

    /**
     * Reloads the downloader and player lists and re-reads the labels on each resume, so values
     * changed while the screen was hidden show when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadLists();
        refreshUserAgentItem();
        refreshZoomItem();
        refreshDefaultBrowserItem();
    }

    /**
     * Reads zip entries in order and returns true at the first non-directory entry whose name ends
     * in ".enc". A null URI gives false. A read error or a non-zip file ends with no match or with
     * a ZipException, which is an IOException, so both also give false and plain-text backups
     * restore without a password.
     */
    public final boolean hasEncryptedEntries(Uri uri) {
        if (uri == null) return false;
        try (
            ZipInputStream zin = new ZipInputStream(
                UriUtils.openInputStream(requireContext(), uri)
            )
        ) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) !=
                null) {
                if (
                    !entry.isDirectory() && entry.getName().endsWith(".enc")
                ) return true;
            }
        } catch (IOException e) {
            Logger.warn(e);
        }
        return false;
    }

    /**
     * The adapter and its binders are created before populateItems, which calls setItems on that
     * adapter. Row clicks go to onItemClick and switch toggles go to toggleItem.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        timestamp = Timestamps.now();
        adapter = new ListAdapter(Collections.emptyList());
        adapter.register(
            SettingItem.class,
            new SettingItemBinder((v, pos, item) ->
                onItemClick(v, pos, (SettingItem) item)
            )
        );
        adapter.register(
            SwitchItem.class,
            new SwitchBinder((v, pos, item) ->
                toggleItem(v, pos, (SwitchItem) item)
            )
        );
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // With no item animator, the frequent notifyItemUpdated calls redraw rows in place.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        SettingsSearchLocator.attach(this, recyclerView);
        populateItems();
    }

    /**
     * If the stored value equals Environment.DIRECTORY_DOWNLOADS, the picker opens directly.
     * Otherwise a two-item dialog appears: item 0 clears the setting to null and refreshes the
     * row, and item 1 opens the picker.
     */
    public final void chooseDownloadPath() {
        String path = settings.getDownloadDirectory();
        if (Environment.DIRECTORY_DOWNLOADS.equals(path)) {
            pickDownloadDirectory();
            return;
        }

        DialogBuilder
            .with(requireContext())
            .setTitle(ResourceIds.Z3)
            .setItems(
                new String[] {
                    getString(
                        ResourceIds.x
                    ),
                    getString(
                        ResourceIds.k
                    ),
                },
                (parent, itemView, which, id) -> {
                    if (which == 0) {
                        settings.setDownloadDirectory(null);
                        refreshDownloadDirItem();
                    } else {
                        pickDownloadDirectory();
                    }
                }
            )
            .show();
    }

    @Override
    public void onSetupTitleBar(TitleBar builder) {
        super.onSetupTitleBar(builder);
        TitleHelper.setTitleFromRes(
            builder,
            ResourceIds.Fc
        );
    }

    /**
     * Same naming scheme as exportHtml, with string g3 in the middle and a ".zip" extension.
     * backupFlags and backupPassword are read only when writeZipBackup runs after the user picks a
     * destination.
     */
    public final void exportZip() {
        String filename =
            getString(
                ResourceIds.g1
            ) +
            "_" +
            getString(
                ResourceIds.g3
            ) +
            "_" +
            timestamp +
            ".zip";
        zipExporter.create(filename, (uri, name) -> writeZipBackup(uri, name));
    }

    /**
     * Shows six options with the first five preselected. Checked positions map to bits 0→2, 1→4,
     * 2→8, 3→0x10, 4→1 and 5→0x20, so checking positions 0 and 4 gives 2|1 = 3. An empty selection
     * returns without changing backupFlags or exporting.
     */
    public final void chooseBackupFlags() {
        String[] labels = new String[] {
            getString(ResourceIds.j),
            getString(
                ResourceIds.Ld
            ),
            getString(ResourceIds.I),
            getString(
                ResourceIds.eb
            ),
            getString(
                ResourceIds.Bc
            ),
            getString(
                ResourceIds.ya
            ),
        };

        DialogBuilder
            .with(requireContext())
            .setTitleText(getString(ResourceIds.i5))
            .setMultiChoiceItems(labels, new int[] { 0, 1, 2, 3, 4 })
            .setPositiveButton(
                android.R.string.ok,
                (dialog, result) -> {
                    int[] ids = result.checkedItems;
                    if (ids == null || ids.length == 0) {
                        return;
                    }
                    // Reset before OR-ing, so the preset 31 from onItemClick does not carry into
                    // the user's choice.
                    backupFlags = 0;
                    for (int id : ids) {
                        switch (id) {
                            case 0:
                                backupFlags |= 2;
                                break;
                            case 1:
                                backupFlags |= 4;
                                break;
                            case 2:
                                backupFlags |= 8;
                                break;
                            case 3:
                                backupFlags |= 0x10;
                                break;
                            case 4:
                                backupFlags |= 1;
                                break;
                            case 5:
                                backupFlags |= 0x20;
                                break;
                        }
                    }
                    if (
                        (backupFlags & 0x20) != 0
                    ) {
                        // Bit 0x20 is dropped when AppRepository.passwordStore().isLocked() is true, so
                        // that export skips the password step.
                        if (
                            AppRepository.passwordStore().isLocked()
                        ) {
                            backupFlags &= ~0x20;
                        }
                    }
                    // With these six positions, 0 is reached only when position 5 was the sole
                    // checked item and its bit was just removed.
                    if (backupFlags != 0) {
                        exportOrConfirm();
                    }
                }
            )
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /**
     * Copies the password into a local and clears the field before any work, so a later export
     * without the password step cannot reuse it. It first builds the backup in a temporary file
     * and copies that to the picked URI. If no temp path exists or backupToFile fails, it writes
     * straight to the URI's output stream. A true result shows a dialog naming the file, or a
     * toast when the name is null. A false result only dismisses the progress dialog.
     */
    public final void writeZipBackup(Uri uri, String displayName) {
        if (uri == null) return;
        final String pwd = backupPassword;
        backupPassword = null;
        showProgress();
        Single.fromCallable(
            () -> {
                String temp =
                    FileStore.createPath(
                        requireContext(),
                        "temp",
                        UUID.randomUUID().toString() + ".zip"
                    );
                ZipBackupManager manager = getBackupManager();
                if (
                    temp != null &&
                    manager.backupToFile(
                        new File(temp),
                        backupFlags,
                        pwd
                    )
                ) {
                    boolean copied = UriUtils.copy(requireContext(), Uri.fromFile(new File(temp)), uri);
                    // The temp file is deleted whether or not the copy worked. The copy result
                    // alone decides success.
                    new File(temp).delete();
                    return copied;
                } else {
                    // Removes the failed temp attempt before the backup is written directly to the
                    // destination.
                    if (temp != null) new File(temp).delete();
                    return manager.backupToStream(
                        UriUtils.openOutputStream(requireContext(), uri),
                        backupFlags,
                        pwd
                    );
                }
            }
        )
            .subscribeOn(TaskExecutor.io())
            .observeOn(UiSchedulers.mainThread())
            .to(LifecycleScopes.until(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(
                result -> {
                    dismissProgress();
                    if (result) {
                        if (displayName != null) {
                            Toasts.showDialogRes(
                                requireContext(),
                                ResourceIds.I3,
                                requireContext().getString(ResourceIds.k5, displayName)
                            );
                        } else {
                            Toasts.toast(
                                requireContext(),
                                ResourceIds.f3
                            );
                        }
                    }
                },
                throwable -> {
                    dismissProgress();
                    Logger.error(throwable);
                }
            );
    }

    /**
     * Created on first use and cached in backupManager. It can first be reached from the io thread
     * inside writeZipBackup or restoreFromUri, and it calls requireContext, so the fragment must
     * still be attached.
     */
    public ZipBackupManager getBackupManager() {
        if (backupManager == null) {
            backupManager = new ZipBackupManager(
                requireContext(),
                settings,
                AppRepository.getInstance().historyStore(),
                database,
                AppRepository.getInstance().filterStore(),
                new AppFiles(requireContext()),
                new AppFiles(requireContext()),
                database,
                AppRepository.passwordStore()
            );
        }
        return backupManager;
    }

    /**
     * Linear scan of the adapter's current list. It compares ids of SettingItem entries and
     * returns the first match, or -1 when no row has the id.
     */
    public final int indexOfItem(int id) {
        List current = adapter.getItems();
        for (int i = 0; i < current.size(); i++) {
            Object value = current.get(i);
            if (value instanceof SettingItem) {
                if (((SettingItem) value).getId() == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns null for any position outside the list, including -1 from indexOfItem, and for
     * entries that are not SettingItem.
     */
    public final SettingItem getItem(int idx) {
        List current = adapter.getItems();
        if (idx < 0 || idx >= current.size()) {
            return null;
        }
        Object value = current.get(idx);
        if (value instanceof SettingItem) {
            return (SettingItem) value;
        } else {
            return null;
        }
    }

    /**
     * The input is prefilled with the current URL only when a typed homepage (type 3) is already
     * set. The text goes through UrlHelper.normalizeUrl, and a result without "://" is dropped
     * silently, leaving the setting unchanged. On accept, the URL is stored, the row updated and
     * the homepage-changed flag set.
     */
    public final void promptHomepageUrl(SettingItem item, int idx) {
        String defaultText = (settings.getHomepageType() == 3)
            ? settings.getHomepageUrl()
            : "";

        DialogBuilder
            .with(requireContext())
            .setTitle(ResourceIds.hg)
            .addInput(
                defaultText,
                getString(
                    ResourceIds.hg
                ),
                3
            )
            .setPositiveButton(
                android.R.string.ok,
                (dialog, result) -> {
                    if (ColorUtils.isShorterThan(result.inputs, 1)) return;
                    String url = UrlHelper.instance.normalizeUrl(
                        result.inputs[0],
                        null
                    );
                    if (!url.contains("://")) return;
                    settings.setHomepageUrl(url);
                    item.setSummary(url);
                    AppSettings.get().setHomepageChanged(true);
                    adapter.notifyItemUpdated(idx);
                }
            )
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /**
     * The stored type is preselected. Position 3 hands off to promptHomepageUrl and stores nothing
     * here. Positions 0 to 2 store a fixed address by index: 0 gives about:home, 1 about:blank and
     * 2 about:bookmarks.
     */
    public final void chooseHomepage(SettingItem item, int idx) {
        DialogBuilder
            .with(requireContext())
            .setTitle(
                ResourceIds.D6
            )
            .setSingleChoiceArray(
                ArrayIds.d,
                settings.getHomepageType(),
                (parent, itemView, which, id) -> {
                    if (which == 3) {
                        promptHomepageUrl(item, idx);
                        return;
                    }
                    String[] urls = { "about:home", "about:blank",
                        "about:bookmarks", };

                    settings.setHomepageUrl(urls[which]);
                    item.setSummary(
                        ColorUtils.getArrayString(
                            requireContext(),
                            ArrayIds.d,
                            which
                        )
                    );
                    adapter.notifyItemUpdated(idx);
                    AppSettings.get().setHomepageChanged(true);
                }
            )
            .show();
    }

    /**
     * Limits the picker to text/html. The picked URI, or null on cancel, goes to importHtml.
     */
    private void pickHtmlFile() {
        fileImporter.launch(
            new String[] { "text/html" },
            uri -> importHtml(uri)
        );
    }

    /**
     * Parses the picked HTML and imports it into bookmarkDatabase on the io thread. Any exception
     * is logged and reported as 0. A positive count is shown in a toast and sets the
     * bookmarks-changed flag, while 0 shows a failure toast. This task is bound to the view
     * lifecycle, not to ON_DESTROY as the exports are.
     */
    public final void importHtml(Uri uri) {
        if (uri == null) return;
        showProgress();
        Single.fromCallable(
            () -> {
                try (
                    InputStream input = UriUtils.openInputStream(requireContext(), uri)
                ) {
                    Pair parsed = BookmarkIo.readHtml(input);
                    return bookmarkDatabase.importBookmarks(parsed);
                } catch (Exception e) {
                    Logger.error(e);
                }
                return 0;
            }
        )
            .subscribeOn(TaskExecutor.io())
            .observeOn(UiSchedulers.mainThread())
            .to(LifecycleScopes.from(getViewLifecycleOwner()))
            .subscribe(
                result -> {
                    dismissProgress();
                    if (result > 0) {
                        Toasts.toastText(
                            requireContext(),
                            getString(ResourceIds.P1, result)
                        );
                        markRestartNeeded();
                    } else {
                        Toasts.toast(
                            requireContext(),
                            ResourceIds.Q6
                        );
                    }
                },
                throwable -> {
                    dismissProgress();
                    Logger.error(throwable);
                }
            );
    }

    /**
     * Accepts plain text, which restoreFromUri passes to restoreLegacy, and zip files.
     */
    public final void pickImportFile() {
        fileImporter.launch(
            new String[] { "text/plain", "application/zip" },
            uri -> onImportFilePicked(uri)
        );
    }

    /**
     * Only zips with ".enc" entries prompt for a password. The entered text is hashed with the
     * same salt as on export, so restore receives the hash, not the raw text. Everything else,
     * including a null URI, goes straight to restoreFromUri with a null password, and that method
     * returns early for null.
     */
    public final void onImportFilePicked(Uri uri) {
        if (!hasEncryptedEntries(uri)) {
            restoreFromUri(uri, null);
            return;
        }

        DialogBuilder
            .with(requireContext())
            .setTitle(ResourceIds.ua)
            .setMessage(
                ResourceIds.va
            )
            .addInput("", getString(ResourceIds.v6), 1)
            .setPositiveButton(
                android.R.string.ok,
                (dialog, result) ->
                    restoreFromUri(
                        uri,
                        SortKeys.saltedHash(
                            result.inputs[0],
                            "3_=cZHGxZ#FZgZA@"
                        )
                    )
            )
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /**
     * Runs on the io thread and returns the string id that the toast shows. U6 means unknown name,
     * non-positive size or failure, V6 a file too large, T6 encrypted data skipped and W6 success.
     * A zip is restored through ZipBackupManager, and any other file is read as text and passed to
     * BackupController.restoreLegacy.
     */
    public final void restoreFromUri(Uri uri, String password) {
        if (uri == null) return;
        showProgress();
        Single.fromCallable(
            () -> {
                String name = UriUtils.getDisplayName(requireContext(), uri);
                long size = UriUtils.getSize(requireContext(), uri);
                // A provider that reports no name or a size of 0 is treated as unreadable before
                // the file is opened.
                if (name == null || size <= 0L) {
                    return ResourceIds.U6;
                }
                // 64 * 1024 * 1024 = 67,108,864 bytes. Anything larger is refused before any
                // copying.
                if (size > 64 * 1024 * 1024) {
                    return ResourceIds.V6;
                }
                // The path is chosen by extension, ignoring case with Locale.ROOT, so "Backup.ZIP"
                // also takes the zip path.
                if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    String temp =
                        FileStore.createPath(
                            requireContext(),
                            "temp",
                            UUID.randomUUID().toString() + ".zip"
                        );

                    Uri copy = null;
                    if (temp != null) {
                        copy = Uri.fromFile(new File(temp));
                    }
                    // Read from the local copy when copying succeeded, else from the picked file
                    Uri source = null;
                    // When copy is null the condition short-circuits, so no copy is attempted
                    // without a temp path.
                    if (
                        copy == null ||
                        UriUtils.copy(requireContext(), uri, Uri.fromFile(new File(temp)))
                    ) {
                        source = copy;
                    }

                    ZipBackupManager.RestoreResult result = getBackupManager()
                        .restore(
                            UriUtils.openInputStream(requireContext(), source != null ? source : uri),
                            password
                        );
                    // Deleted only after restore has read the stream. A partly written file from a
                    // failed copy is removed too.
                    if (temp != null) new File(temp).delete();
                    if (
                        result ==
                            ZipBackupManager.RestoreResult.ENCRYPTED_DATA_SKIPPED
                    ) {
                        return ResourceIds.T6;
                    }
                    return result == ZipBackupManager.RestoreResult.SUCCESS
                        ? ResourceIds.W6
                        : ResourceIds.U6;
                }

                // readLine drops line breaks, so two lines "a" and "b" reach restoreLegacy as
                // "ab". On a read error, whatever was read so far is still passed on.
                StringBuilder builder = new StringBuilder();
                try (
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                            UriUtils.openInputStream(requireContext(), uri)
                        )
                    )
                ) {
                    String line;
                    while ((line = reader.readLine()) !=
                        null) {
                        builder.append(line);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }

                return BackupController.restoreLegacy(
                    database,
                    AppRepository.getInstance().filterStore(),
                    builder.toString()
                )
                    ? ResourceIds.W6
                    : ResourceIds.U6;
            }
        )
            .subscribeOn(TaskExecutor.io())
            .observeOn(UiSchedulers.mainThread())
            .to(LifecycleScopes.from(getViewLifecycleOwner()))
            .subscribe(
                result -> {
                    dismissProgress();
                    // The list is rebuilt after W6 or T6, so the rows show the settings as they
                    // are after the restore.
                    int message = result;
                    Toasts.toast(requireContext(), message);
                    if (message == ResourceIds.W6 || message == ResourceIds.T6) {
                        populateItems();
                        loadLists();
                    }
                },
                throwable -> {
                    dismissProgress();
                    Logger.error(throwable);
                }
            );
    }

    /**
     * Adds the empty tag, labelled T5, to the supported-language map. Sorting puts "" first, and
     * the stored tag is preselected (position 0 when it is not found). Picking another entry
     * stores the tag, sets the language-changed flag, copies AppSettings' pending changes into
     * settings, updates the row and offers a restart.
     */
    public final void chooseLanguage(SettingItem item, int idx) {
        Map languages = LanguageNames.supportedLanguages();
        languages.put(
            "",
            getString(
                ResourceIds.T5
            )
        );
        Set keys = languages.keySet();
        // Tag and label arrays share indices, so position which in the dialog maps back to
        // languageTags[which].
        String[] languageTags = (String[]) keys.toArray(new String[0]);
        Arrays.sort(languageTags);
        String[] languageNames = new String[languageTags.length];
        String current = settings.getLanguage();
        int currentIdx = 0;
        for (int i = 0; i < languageTags.length; i++) {
            if (languageTags[i].equals(current)) {
                currentIdx = i;
            }
            languageNames[i] = (String) languages.get(languageTags[i]);
        }
        int selectedIdx = currentIdx;

        DialogBuilder
            .with(requireContext())
            .setTitle(
                ResourceIds.H7
            )
            .setSingleChoiceItems(
                languageNames,
                currentIdx,
                (parent, itemView, which, id) -> {
                    // selectedIdx is the position preselected when the dialog opened. Tapping it
                    // again stores nothing and shows no restart prompt.
                    if (selectedIdx == which) return;
                    settings.setLanguage(languageTags[which]);
                    AppSettings.get().setLanguageChanged(true);
                    settings.setPendingChanges(
                        AppSettings.get().getChanges()
                    );
                    item.setSummary(
                        LanguageNames.displayName(
                            languageTags[which],
                            getString(ResourceIds.T5)
                        )
                    );
                    adapter.notifyItemUpdated(idx);
                    promptRestart();
                }
            )
            .show();
    }

    /**
     * Reads the stored downloader and player on the calling thread, then loads both lists on the
     * io thread in two independent Singles. Each result looks up the stored value's position (0
     * when absent), and updateItemValue writes and enables the row.
     */
    public final void loadLists() {
        Context appCtx = requireContext().getApplicationContext();
        String selectedDownloader = settings.getDownloader();
        String selectedPlayer = settings.getVideoPlayer();
        Single.fromCallable(
            () -> loadDownloaders(appCtx)
        )
            .subscribeOn(TaskExecutor.io())
            .observeOn(UiSchedulers.mainThread())
            .to(LifecycleScopes.from(getViewLifecycleOwner()))
            .subscribe(
                names -> {
                    downloaderChoices = names;
                    downloaderIndex = 0;
                    // The match is made against stored values in [0], and the row label is then
                    // taken from [1] at the same index.
                    for (
                        int i = 0;
                        i < downloaderChoices[0].length;
                        i++
                    ) {
                        if (
                            downloaderChoices[0][i].equals(
                                selectedDownloader
                            )
                        ) {
                            downloaderIndex = i;
                            break;
                        }
                    }
                    updateItemValue(
                        15,
                        downloaderChoices[1][downloaderIndex]
                    );
                },
                throwable -> Logger.error(throwable)
            );

        Single.fromCallable(
            () -> loadOpenWithApps(appCtx)
        )
            .subscribeOn(TaskExecutor.io())
            .observeOn(UiSchedulers.mainThread())
            .to(LifecycleScopes.from(getViewLifecycleOwner()))
            .subscribe(
                apps -> {
                    // Filled in place because playerEntries is final. The click handler for row 27
                    // builds its labels from this list.
                    playerEntries.clear();
                    playerEntries.addAll(apps);
                    playerIndex = 0;
                    for (int i = 0; i < apps.size(); i++) {
                        if (
                            ((String) ((Pair) apps.get(i)).first).equals(selectedPlayer)
                        ) {
                            playerIndex = i;
                            break;
                        }
                    }
                    updateItemValue(
                        27,
                        (String) ((Pair) playerEntries.get(playerIndex)).second
                    );
                },
                throwable -> Logger.error(throwable)
            );
    }

    /**
     * Re-reads the default-browser label on each resume. It does nothing before the adapter exists
     * or when row 35 is absent.
     */
    public final void refreshDefaultBrowserItem() {
        if (adapter == null) return;
        int idx = indexOfItem(35);
        if (idx < 0) return;
        SettingItem item = getItem(idx);
        if (item == null) return;
        item.setSummary(settings.getDefaultBrowserLabel());
        adapter.notifyItemUpdated(idx);
    }

    /**
     * Formats the text zoom as a percentage with Locale.ROOT: a value of 120 becomes "120%".
     */
    public final void refreshZoomItem() {
        if (adapter == null) return;
        int idx = indexOfItem(12);
        if (idx < 0) return;
        SettingItem item = getItem(idx);
        if (item == null) return;
        item.setSummary(
            String.format(
                Locale.ROOT,
                "%d%%",
                settings.getTextZoom()
            )
        );
        adapter.notifyItemUpdated(idx);
    }

    /**
     * DeviceHelper computes the label on the io thread. The row lookup happens back on the main
     * thread, and any missing adapter or row ends the update quietly.
     */
    public final void refreshUserAgentItem() {
        Single.fromCallable(
            () -> DeviceHelper.getUserAgentLabel(
                requireContext(),
                settings.getUserAgent()
            )
        )
            .subscribeOn(TaskExecutor.io())
            .observeOn(UiSchedulers.mainThread())
            .to(LifecycleScopes.from(getViewLifecycleOwner()))
            .subscribe(
                label -> {
                    if (adapter == null) return;
                    int idx = indexOfItem(2);
                    if (idx < 0) return;
                    SettingItem item = getItem(idx);
                    if (item == null) return;
                    item.setSummary(label);
                    adapter.notifyItemUpdated(idx);
                },
                throwable -> Logger.error(throwable)
            );
    }

    /**
     * Runs before onViewCreated, whose populateItems reads settings without a null check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppRepository.from(context).inject(this);
    }

    /**
     * Returns the two-row value and label table described at downloaderChoices.
     */
    public final String[][] loadDownloaders(Context context) {
        return DownloaderRegistry.getInstance().loadChoices(context);
    }

    /**
     * Starts with the default entry (empty package, label Ja). It then adds the package name and
     * label of each enabled activity that queryIntentActivities returns for a view intent built
     * from a sample link. A package with several matching activities appears once per activity,
     * and a null PackageManager leaves only the default entry.
     */
    public final List loadOpenWithApps(Context context) {
        List entries = new ArrayList<>();
        entries.add(
            Pair.create(
                "",
                context.getString(
                    ResourceIds.Ja
                )
            )
        );
        // A sample video link, used only to find the apps that can play video
        Intent intent = IntentUtils.createViewIntent(
            "https://file-examples.com/wp-content/uploads/2017/04/file_example_MP4_480_1_5MG.mp4",
            null
        );
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            for (
                ResolveInfo info : pm.queryIntentActivities(
                    intent,
                    0
                )
            ) {
                ActivityInfo activity = info.activityInfo;
                if (!activity.enabled) continue;
                entries.add(
                    Pair.create(
                        activity.packageName,
                        activity
                            .loadLabel(pm)
                            .toString()
                    )
                );
            }
        }
        return entries;
    }

    /**
     * Maps the stored startup mode to the type StartupHelper.apply takes: 2→10, 3→1, 4→0 and
     * anything else (including 1)→2. The row 13 dialog stores which + 1, so choosing position 2
     * stores 3 and applies type 1.
     */
    public final void applyStartupPage() {
        int pos = settings.getStartupMode();
        int type;
        switch (pos) {
            case 2:
                type = 10;
                break;
            case 3:
                type = 1;
                break;
            case 4:
                type = 0;
                break;
            default:
                type = 2;
                break;
        }

        StartupHelper.apply(requireContext(), type);
    }

    /**
     * Without bit 0x20 the export starts at once. With it, the confirm dialog runs first and
     * DownloadPathCallback collects the password before it calls exportZip.
     */
    public final void exportOrConfirm() {
        if ((backupFlags & 0x20) == 0) {
            exportZip();
            return;
        }

        confirmDialog.show(
            getString(ResourceIds.i5),
            getString(
                ResourceIds.sh
            ),
            new DownloadPathCallback(this, requireContext())
        );
    }

    /**
     * Gives downloaderChoices and playerEntries non-null empty values before any lifecycle
     * callback. It also creates zipExporter here, during construction, like the other launchers.
     */
    public GeneralSettingsFragment() {
        super();
        downloaderChoices = new String[0][0];
        downloaderIndex = 0;
        playerEntries = new ArrayList<>();
        playerIndex = 0;
        zipExporter = new CreateDocumentLauncher(this, "application/zip");
    }

    /**
     * The positive button restarts through AppRestarter. Cancel keeps the newly stored language
     * without restarting.
     */
    public final void promptRestart() {
        DialogBuilder
            .with(requireContext())
            .setTitle(
                ResourceIds.H7
            )
            .setMessage(
                ResourceIds.zb
            )
            .setPositiveButton(
                ResourceIds.U2,
                (dialog, selection) ->
                    AppRestarter.restart(requireContext())
            )
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    public final CreateDocumentLauncher zipExporter;

    /**
     * On API 21 and above it launches the document-tree picker, starting at the stored value when
     * UriUtils.isUri accepts it, and logs the error when no app can handle the request. Older
     * versions show a text dialog for a path relative to external storage.
     */
    public final void pickDownloadDirectory() {
        String path = settings.getDownloadDirectory();
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                Uri uri = UriUtils.isUri(path)
                    ? Uri.parse(path)
                    : null;
                directoryPicker.launch(uri);
            } catch (ActivityNotFoundException e) {
                Logger.error(e);
            }
            return;
        }

        DialogBuilder
            .with(requireContext())
            .setTitle(
                ResourceIds.Z3
            )
            .setMessageText(
                FileStore.pathHint(File.separator)
            )
            .addInput(path, getString(ResourceIds.L3), 1)
            .setPositiveButton(
                android.R.string.ok,
                (dialog, result) -> {
                    // Missing or empty input becomes null. A path is kept only if it already names
                    // a directory under the external storage root or mkdirs creates it; for
                    // example, "Download/x" is checked as <root>/Download/x. Otherwise chosenPath
                    // stays null and the stored directory is cleared.
                    String selected = null;
                    if (result.inputs.length > 0) {
                        selected = FileStore.normalizePath(result.inputs[0]);
                    }
                    if (selected != null && selected.isEmpty()) {
                        selected = null;
                    }
                    String chosenPath = null;
                    if (selected != null) {
                        File dir = new File(
                            Environment.getExternalStorageDirectory().getAbsolutePath(),
                            selected
                        );
                        if (dir.isDirectory()) {
                            chosenPath = selected;
                        } else if (dir.mkdirs()) {
                            chosenPath = selected;
                        }
                    }
                    settings.setDownloadDirectory(chosenPath);
                    refreshDownloadDirItem();
                }
            )
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    public final void openContentRules(SettingItem item, int idx) {
        // MISSING screen: FragmentUtils.open(this, k5_2.class);
    }

    /**
     * Five options, each stored as bit i of getOptionFlags for position i. Set bits are collected
     * into ids, which copyOf trims to count, so a stored 5 (binary 101) preselects positions 0 and
     * 2. On OK the flags are rebuilt by summing 1 << position, unchecking everything stores 0, and
     * the options-changed flag is set.
     */
    public final void chooseOptions() {
        String[] labels = new String[] {
            getString(
                ResourceIds.Ld
            ),
            getString(ResourceIds.j),
            getString(
                ResourceIds.sg
            ),
            getString(ResourceIds.I),
            getString(
                ResourceIds.Yb
            ),
        };

        int stored = settings.getOptionFlags();
        int[] ids = new int[10];
        int count = 0;
        for (int i = 0; i < labels.length; i++) {
            if ((stored & (1 << i)) != 0) {
                ids[count++] = i;
            }
        }

        DialogBuilder
            .with(requireContext())
            .setTitleText(
                getString(ResourceIds.xg)
            )
            .setMessageText(
                getString(
                    ResourceIds.v8
                )
            )
            .setMultiChoiceItems(labels, Arrays.copyOf(ids, count))
            .setPositiveButton(
                android.R.string.ok,
                (dialog, result) -> {
                    int[] toggled = result.checkedItems;
                    int flags = 0;
                    if (toggled != null && toggled.length > 0) {
                        for (int id : toggled) {
                            flags += 1 << id;
                        }
                    }
                    settings.setOptionFlags(flags);
                    AppSettings.get().setOptionsChanged(true);
                }
            )
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /**
     * Static hooks that DownloadPathCallback calls. The setter returns its argument unchanged.
     */
    public static String setBackupPassword(GeneralSettingsFragment fragment, String password) {
        fragment.backupPassword = password;
        return password;
    }

    public static void exportZipAfterPassword(GeneralSettingsFragment fragment) {
        fragment.exportZip();
    }

    /**
     * Only id 33 is handled. The checked state is flipped first and then written through an editor
     * and applied, so the stored value matches what the switch shows.
     */
    private void toggleItem(View view, int pos, SwitchItem item) {
        if (item.getId() == 33) {
            item.setChecked(!item.isChecked());
            AppSettingsEditor editor = settings.edit();
            editor.setEnabled(item.isChecked());
            settings.apply(editor);
            adapter.notifyItemUpdated(pos);
        }
    }

    /**
     * Dispatches on the row id. The dialog-based cases store the choice, update the clicked item
     * and redraw position pos.
     */
    private void onItemClick(View view, int pos, SettingItem item) {
        switch (item.getId()) {
            case 22:
                // Everything except passwords is preselected
                backupFlags = 31;
                chooseBackupFlags();
                break;
            case 36:
                // MISSING screen: FragmentUtils.open(this, ua.c1_2.class);
                break;
            case 32:
                // MISSING screen: FragmentUtils.open(this, i7_2.class);
                break;
            case 37:
                // MISSING screen: FragmentUtils.open(this, w_2.class);
                break;
            // Labels come from downloaderChoices[1], and the value at the same index of [0] is
            // stored. downloaderIndex is updated so the next opening preselects the new choice.
            case 15:
                DialogBuilder
                    .with(requireContext())
                    .setTitle(
                        ResourceIds.C0
                    )
                    .setSingleChoiceItems(
                        downloaderChoices[1],
                        downloaderIndex,
                        (parent, itemView, which, id) -> {
                            settings.setDownloader(
                                downloaderChoices[0][which]
                            );
                            item.setSummary(
                                downloaderChoices[1][which]
                            );
                            adapter.notifyItemUpdated(pos);
                            downloaderIndex = which;
                        }
                    )
                    .show();
                break;
            case 10:
                chooseHomepage(item, pos);
                break;
            case 30:
                // MISSING screen: FragmentUtils.open(this, l5_2.class);
                break;
            case 34:
                FragmentUtils.open(
                    this,
                    SettingsIndexFragment.class
                );
                break;
            case 9:
                chooseLanguage(item, pos);
                break;
            case 3:
                ActionDispatcher.chooseFlags(
                    requireContext(),
                    settings,
                    AppRepository.getInstance().getScriptStore(),
                    null, // MISSING: the preset store (AppRepository.l())
                    null // MISSING: the history as app.history.HistoryStore (nothing implements it)
                );
                break;
            case 2:
                // MISSING screen: FragmentUtils.open(this, t7_2.class);
                break;
            case 4:
                // MISSING screen: FragmentUtils.open(this, a8.d_2.class);
                break;
            case 28:
                // MISSING screen: FragmentUtils.open(this, i8.s_2.class);
                break;
            case 5:
                // MISSING screen: FragmentUtils.open(this, y4_2.class);
                break;
            case 27:
                // Labels are built from playerEntries at click time, so they reflect the latest load.
                int count = playerEntries.size();
                String[] items = new String[count];
                for (int i = 0; i < count; i++) {
                    items[i] =
                        (String) ((Pair) playerEntries.get(i)).second;
                }
                DialogBuilder
                    .with(requireContext())
                    .setTitle(
                        ResourceIds.p5
                    )
                    .setMessage(
                        ResourceIds.q5
                    )
                    .setSingleChoiceItems(
                        items,
                        playerIndex,
                        (parent, itemView, which, id) -> {
                            // Stores the package name. Choosing the default entry stores an empty
                            // string.
                            settings.setVideoPlayer(
                                (String) ((Pair) playerEntries.get(which)).first
                            );
                            item.setSummary(
                                (String) ((Pair) playerEntries.get(which)).second
                            );
                            adapter.notifyItemUpdated(pos);
                            playerIndex = which;
                        }
                    )
                    .show();
                break;
            case 19:
                // MISSING screen: FragmentUtils.open(this, s4_2.class);
                break;
            case 24:
                // MISSING: app.util.b0_2.V(requireContext()) is not in this version
                break;
            case 26:
                // MISSING screen: FragmentUtils.open(this, x6_2.class);
                break;
            case 6:
                // MISSING screen: FragmentUtils.open(this, l4_2.class);
                break;
            case 31:
                // MISSING screen: FragmentUtils.open(this, y5_2.class);
                break;
            // Item 0 exports bookmarks to an HTML file and item 1 picks an HTML file to import.
            case 20:
                DialogBuilder
                    .with(requireContext())
                    .setTitle(
                        ResourceIds.X6
                    )
                    .setItems(
                        new String[] {
                            requireContext().getString(
                                ResourceIds.g5
                            ),
                            requireContext().getString(
                                ResourceIds.R6
                            ),
                        },
                        (parent, itemView, which, id) -> {
                            if (which == 0) {
                                exportHtml();
                            } else if (which == 1) {
                                pickHtmlFile();
                            }
                        }
                    )
                    .show();
                break;
            case 21:
                pickImportFile();
                break;
            case 35:
                // MISSING screen: FragmentUtils.open(this, j2_2.class);
                break;
            case 25:
                chooseOptions();
                break;
            case 18:
                ActionDispatcher.chooseLimit(
                    requireContext(),
                    settings
                );
                break;
            // Stores the 0-based position as is, unlike the startup mode. Any choice other than 0
            // also shows toast Db.
            case 23:
                DialogBuilder
                    .with(requireContext())
                    .setTitle(
                        ResourceIds.Bb
                    )
                    .setSingleChoiceArray(
                        ArrayIds.f,
                        settings.getRestoreTabsMode(),
                        (parent, itemView, which, id) -> {
                            settings.setRestoreTabsMode(which);
                            item.setSummary(
                                ColorUtils.getArrayString(
                                    requireContext(),
                                    ArrayIds.f,
                                    which
                                )
                            );
                            adapter.notifyItemUpdated(pos);
                            if (which != 0) {
                                Toasts.toast(
                                    requireContext(),
                                    ResourceIds.Db
                                );
                            }
                        }
                    )
                    .show();
                break;
            // Array positions are 0-based and the stored mode is 1-based, so the dialog subtracts
            // 1 and the callback adds 1. The new mode is applied at once through applyStartupPage.
            case 13:
                DialogBuilder
                    .with(requireContext())
                    .setTitle(
                        ResourceIds.ca
                    )
                    .setSingleChoiceArray(
                        ArrayIds.g,
                        settings.getStartupMode() - 1,
                        (parent, itemView, which, id) -> {
                            settings.setStartupMode(which + 1);
                            item.setSummary(
                                ColorUtils.getArrayString(
                                    requireContext(),
                                    ArrayIds.g,
                                    which
                                )
                            );
                            adapter.notifyItemUpdated(pos);
                            applyStartupPage();
                        }
                    )
                    .show();
                break;
            case 12:
                openContentRules(item, pos);
                break;
            case 11:
                // MISSING screen: FragmentUtils.open(this, t5_2.class);
                break;
            // Opens the download-directory choice, which either clears the setting or launches the
            // picker.
            case 14:
                chooseDownloadPath();
                break;
            default:
                break;
        }
    }
}

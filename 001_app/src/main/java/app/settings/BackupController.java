package app.settings;

import android.content.Context;
import android.net.Uri;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.valmeno.support.utils.SortKeys;
import com.valmeno.support.utils.Toasts;
import com.valmeno.wormhole.AndroidPasswordCsv;
import com.valmeno.wormhole.LegacyBackupFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.hosts.CsvCodec;
import app.resources.ResourceIds;
import app.util.BookmarkIo;
import app.util.FileStore;
import app.util.Timestamps;
import app.util.UriUtils;
import dialog.DialogBuilder;
import dialogs.ConfirmDialog;
import dialogs.ConfirmDialogImpl;
import documents.CreateDocumentLauncher;
import documents.OpenDocumentLauncher;
import executor.TaskExecutor;
import io.reactivex.rxjava3.core.Single;
import logging.Logger;
import mainthread.UiSchedulers;
import mark.via.data.backup2.ZipBackupManager;
import prefs.AppSettings;
import repository.AppRepository;
import rx.LifecycleScopes;
import storage.PasswordEntry;
import unnamed.BackupEntry;
import unnamed.BackupFavorite;
import unnamed.RulesBackup;

/**
 * The backup and import rows of General settings: zip backup and restore (zip or the old text
 * format), bookmark HTML export and import, and password CSV import and export. Create it as a
 * field of the fragment, since it registers the document pickers.
 */
public class BackupController {
    /** Restores of larger files are refused. */
    public static final long MAX_RESTORE_SIZE = 64L * 1024 * 1024;
    private static final String SALT = "3_=cZHGxZ#FZgZA@";

    public final Fragment fragment;
    private final ConfirmDialog confirmDialog;
    private final CreateDocumentLauncher zipExporter;
    private final CreateDocumentLauncher htmlExporter;
    private final CreateDocumentLauncher csvExporter;
    private final OpenDocumentLauncher fileImporter;
    /** Set by DownloadPathCallback; read and cleared by the next zip export. */
    public String backupPassword;
    /** Bits chosen in chooseBackupFlags; 0x20 (passwords) asks for a password first. */
    public int backupFlags = 31;
    private ZipBackupManager backupManager;

    public BackupController(Fragment fragment) {
        this.fragment = fragment;
        confirmDialog = new ConfirmDialogImpl(fragment);
        zipExporter = new CreateDocumentLauncher(fragment, "application/zip");
        htmlExporter = new CreateDocumentLauncher(fragment, "text/html");
        csvExporter = new CreateDocumentLauncher(fragment, "text/csv");
        fileImporter = new OpenDocumentLauncher(fragment);
    }

    private Context context() {
        return fragment.requireContext();
    }

    private String fileName(int part, String extension) {
        return context().getString(ResourceIds.g1) + "_" + context().getString(part) + "_" + Timestamps.now() + extension;
    }

    private <T> void run(Callable<T> work, Consumer<T> done) {
        DialogBuilder progress = DialogBuilder.with(context()).setProgressMessage(ResourceIds.hi).setCancelable(false).show();
        Single.fromCallable(work)
                .subscribeOn(TaskExecutor.io())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.<T>until(fragment, Lifecycle.Event.ON_DESTROY))
                .subscribe(result -> {
                    progress.dismiss();
                    done.accept(result);
                }, error -> {
                    progress.dismiss();
                    Logger.error(error);
                });
    }

    public ZipBackupManager getBackupManager() {
        if (backupManager == null) {
            AppRepository repository = AppRepository.getInstance();
            Context app = repository.getContext();
            backupManager = new ZipBackupManager(app, AppRepository.prefs(), repository.historyStore(),
                    repository.database(), repository.filterStore(), new app.AppFiles(app), new app.AppFiles(app),
                    repository.database(), repository.passwordStore());
        }
        return backupManager;
    }

    // Zip backup (General row 22). Positions map to bits 0→2, 1→4, 2→8, 3→0x10, 4→1, 5→0x20.
    public void chooseBackupFlags() {
        int[] bits = {2, 4, 8, 0x10, 1, 0x20};
        int[] labels = {ResourceIds.j, ResourceIds.Ld, ResourceIds.I, ResourceIds.eb, ResourceIds.Bc, ResourceIds.ya};
        String[] texts = new String[labels.length];
        for (int i = 0; i < labels.length; i++) texts[i] = context().getString(labels[i]);
        DialogBuilder.with(context())
                .setTitleText(context().getString(ResourceIds.i5))
                .setMultiChoiceItems(texts, new int[] {0, 1, 2, 3, 4})
                .setPositiveButton(android.R.string.ok, (view, result) -> {
                    if (result.checkedItems == null || result.checkedItems.length == 0) return;
                    backupFlags = 0;
                    for (int position : result.checkedItems) backupFlags |= bits[position];
                    if ((backupFlags & 0x20) != 0) {
                        confirmDialog.show(context().getString(ResourceIds.i5), context().getString(ResourceIds.sh),
                                new DownloadPathCallback(this, context()));
                    } else {
                        exportZip();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void setBackupPassword(BackupController controller, String password) {
        controller.backupPassword = password;
    }

    public static void exportZipAfterPassword(BackupController controller) {
        controller.exportZip();
    }

    public void exportZip() {
        zipExporter.create(fileName(ResourceIds.g3, ".zip"), this::writeZipBackup);
    }

    private void writeZipBackup(Uri uri, String displayName) {
        if (uri == null) return;
        String password = backupPassword;
        backupPassword = null;
        int flags = backupFlags;
        run(() -> {
            String temp = FileStore.createPath(context(), "temp", UUID.randomUUID() + ".zip");
            ZipBackupManager manager = getBackupManager();
            if (temp != null && manager.backupToFile(new File(temp), flags, password)) {
                boolean copied = UriUtils.copy(context(), Uri.fromFile(new File(temp)), uri);
                new File(temp).delete();
                return copied;
            }
            try (OutputStream out = UriUtils.openOutputStream(context(), uri)) {
                return manager.backupToStream(out, flags, password);
            }
        }, done -> {
            if (!done) return;
            if (displayName != null) {
                DialogBuilder.with(context()).setTitle(ResourceIds.I3)
                        .setMessage(context().getString(ResourceIds.k5, displayName)).show();
            } else {
                Toasts.show(context(), ResourceIds.f3);
            }
        });
    }

    // Restore (General row 21): a zip backup, asking for the password when it holds encrypted
    // parts, or a backup in the old text format.
    public void restore() {
        fileImporter.launch(new String[] {"text/plain", "application/zip"}, this::onRestoreChosen);
    }

    private void onRestoreChosen(Uri uri) {
        if (uri == null) return;
        String name = UriUtils.getDisplayName(context(), uri);
        long size = UriUtils.getSize(context(), uri);
        if (name == null || size <= 0) {
            Toasts.show(context(), ResourceIds.U6);
        } else if (size > MAX_RESTORE_SIZE) {
            Toasts.show(context(), ResourceIds.V6);
        } else if (hasEncryptedEntries(uri)) {
            DialogBuilder.with(context()).setTitle(ResourceIds.ua).setMessage(ResourceIds.va)
                    .addInput("", context().getString(ResourceIds.v6), 1)
                    .setPositiveButton(android.R.string.ok,
                            (view, result) -> restoreFrom(uri, name, SortKeys.saltedHash(result.inputs[0], SALT)))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            restoreFrom(uri, name, null);
        }
    }

    private boolean hasEncryptedEntries(Uri uri) {
        try (ZipInputStream zip = new ZipInputStream(UriUtils.openInputStream(context(), uri))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.isDirectory() && entry.getName().endsWith(".enc")) return true;
            }
        } catch (Exception e) {
            Logger.warn(e);
        }
        return false;
    }

    private void restoreFrom(Uri uri, String name, String password) {
        run(() -> {
            try (InputStream in = UriUtils.openInputStream(context(), uri)) {
                if (name.endsWith(".zip")) {
                    switch (getBackupManager().restore(in, password)) {
                        case SUCCESS: return ResourceIds.W6;
                        case ENCRYPTED_DATA_SKIPPED: return ResourceIds.T6;
                        default: return ResourceIds.U6;
                    }
                }
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) text.append(line);
                return restoreLegacy(text.toString()) ? ResourceIds.W6 : ResourceIds.U6;
            }
        }, message -> Toasts.show(context(), message));
    }

    /** A backup in the old text format: bookmarks, favorites and custom ad-block rules. */
    public static boolean restoreLegacy(String text) {
        Map<String, Object> map = LegacyBackupFormat.INSTANCE.readJsonMap(text);
        if (map == null) return false;
        AppRepository repository = AppRepository.getInstance();
        List<BackupEntry> bookmarks = map.get("bookmarks") instanceof String
                ? LegacyBackupFormat.INSTANCE.readSubscriptions((String) map.get("bookmarks")) : null;
        if (bookmarks != null && repository.database().importBookmarks(BookmarkIo.split(bookmarks)) > 0) {
            AppSettings.getInstance().setBookmarksChanged(true);
        }
        List<BackupFavorite> favorites = map.get("favorites") instanceof String
                ? LegacyBackupFormat.INSTANCE.readFavorites((String) map.get("favorites")) : null;
        if (favorites != null) repository.database().importFavorites(favorites);
        RulesBackup rules = map.get("adblock") instanceof String
                ? LegacyBackupFormat.INSTANCE.readSubscribedRules((String) map.get("adblock"), true) : null;
        if (rules != null && rules.getCustom() != null) repository.filterStore().saveRules(rules.getCustom());
        return bookmarks != null || favorites != null || rules != null;
    }

    // Bookmark HTML (General row 20): export or import.
    public void chooseBookmarkAction() {
        DialogBuilder.with(context())
                .setTitle(ResourceIds.X6)
                .setItems(new String[] {context().getString(ResourceIds.g5), context().getString(ResourceIds.R6)},
                        (DialogBuilder.OnItemClickListener) (view, which, id) -> {
                            if (which == 0) exportHtml();
                            else importHtml();
                        })
                .show();
    }

    private void exportHtml() {
        htmlExporter.create(fileName(ResourceIds.j, ".html"), (uri, displayName) -> {
            if (uri == null) return;
            run(() -> {
                try (OutputStream out = UriUtils.openOutputStream(context(), uri)) {
                    return BookmarkIo.writeHtml(out, new Pair<>(AppRepository.getInstance().database().getFolders(),
                            AppRepository.getInstance().database().getBookmarks()));
                }
            }, count -> {
                if (count == 0) {
                    Toasts.show(context(), ResourceIds.W8);
                } else if (displayName == null) {
                    Toasts.show(context(), ResourceIds.O1);
                } else {
                    DialogBuilder.with(context()).setTitle(ResourceIds.I3)
                            .setMessage(context().getString(ResourceIds.h5, displayName)).show();
                }
            });
        });
    }

    private void importHtml() {
        fileImporter.launch(new String[] {"text/html"}, uri -> {
            if (uri == null) return;
            run(() -> {
                try (InputStream in = UriUtils.openInputStream(context(), uri)) {
                    Pair<List<BackupEntry>, List<BackupEntry>> entries = BookmarkIo.readHtml(in);
                    return entries == null ? 0 : AppRepository.getInstance().database().importBookmarks(entries);
                }
            }, count -> {
                if (count > 0) {
                    AppSettings.getInstance().setBookmarksChanged(true);
                    Toasts.show(context(), context().getString(ResourceIds.P1, count));
                } else {
                    Toasts.show(context(), ResourceIds.Q6);
                }
            });
        });
    }

    // Password CSV (the password settings' import and export rows).
    public void exportPasswords() {
        csvExporter.create(fileName(ResourceIds.passwords, ".csv"), (uri, displayName) -> {
            if (uri == null) return;
            run(() -> {
                try (Writer out = new OutputStreamWriter(UriUtils.openOutputStream(context(), uri), StandardCharsets.UTF_8)) {
                    out.write("name,url,username,password,note\n");
                    for (PasswordEntry e : AppRepository.getInstance().passwordStore().getAll()) {
                        out.write(CsvCodec.toCsvLine(e) + "\n");
                    }
                }
                return true;
            }, done -> Toasts.show(context(), ResourceIds.exported));
        });
    }

    public void importPasswords() {
        fileImporter.launch(new String[] {"text/*"}, uri -> {
            if (uri == null) return;
            run(() -> importPasswordCsv(UriUtils.openInputStream(context(), uri)), count -> {
                if (count > 0) Toasts.show(context(), context().getString(ResourceIds.imported_count, count));
                else if (count < 0) Toasts.show(context(), ResourceIds.import_failed);
            });
        });
    }

    /** The number of passwords imported; -1 for a file without the CSV header, -2 when not saved. */
    public static int importPasswordCsv(InputStream in) throws java.io.IOException {
        List<List<String>> rows;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            rows = AndroidPasswordCsv.INSTANCE.read(reader);
        }
        if (rows.isEmpty() || CsvCodec.parseHeader(String.join(",", rows.get(0))) == 0) return -1;
        List<PasswordEntry> entries = new ArrayList<>();
        for (List<String> row : rows.subList(1, rows.size())) {
            PasswordEntry e = CsvCodec.fromFields(row);
            if (e != null) entries.add(e);
        }
        if (entries.isEmpty()) return 0;
        return AppRepository.getInstance().passwordStore().importEntries(entries) ? entries.size() : -2;
    }
}

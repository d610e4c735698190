/*
 * Shows the password settings list: a switch that turns saving on or off, and link rows that open
 * search, the host list, a CSV import or a CSV export. The click listeners and buildSearchIndex
 * tell rows apart by integer id. Import and export pick a document through the launchers, do the
 * file work on a background executor and report back on the main thread with toasts. Export first
 * checks that the store is not empty and asks for confirmation. ExportConfirmCallback then creates
 * the file and calls exportCsv.
 */
package app.hosts;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import adapter.BaseBinder;
import adapter.ListAdapter;

import autodispose2.SingleSubscribeProxy;

import com.valmeno.support.utils.IoUtils;
import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.utils.Toasts;
import com.valmeno.support.widget.TitleBar;

import dialogs.ConfirmDialog;
import dialogs.ConfirmDialogImpl;

import documents.CreateDocumentLauncher;
import documents.OpenDocumentLauncher;

import base.BaseListFragment;

import executor.TaskExecutor;

import app.util.TitleHelper;
import app.util.UriUtils;

import items.ItemDiffCallback;
import items.SettingItem;
import items.SettingItemBinder;
import items.SwitchBinder;
import items.SwitchItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logging.Logger;

import mark.via.settings.search.SearchIndexBuilder;
import mark.via.settings.search.SettingsSearchLocator;

import prefs.AppPrefs;
import prefs.AppSettings;

import io.reactivex.rxjava3.core.Single;

import repository.AppRepository;

import app.resources.ResourceIds;

import mainthread.UiSchedulers;

import rx.LifecycleScopes;

import storage.PasswordEntry;
import storage.PasswordStore;

public class PasswordCsvFragment extends BaseListFragment {
    /**
     * These are created along with the fragment, so they exist before any row click uses them.
     * ExportConfirmCallback reaches createDocumentLauncher through this public field.
     */
    public final ConfirmDialog confirmDialog = new ConfirmDialogImpl(this);
    public final CreateDocumentLauncher createDocumentLauncher = new CreateDocumentLauncher(this, "text/csv");
    public final OpenDocumentLauncher openDocumentLauncher = new OpenDocumentLauncher(this);

    /**
     * Looked up in onViewCreated and null before it. buildItems reads settingsStore, so it must be
     * assigned before the rows are built.
     */
    public PasswordStore passwordRepository;
    public AppPrefs settingsStore;
    public ListAdapter adapter;

    /**
     * Row ids matched by the click listeners and registered in buildSearchIndex. Each must stay
     * distinct, because a row is picked by its id alone.
     */
    private static final int ID_SWITCH_ON = 1;
    private static final int ID_SEARCH = 2;
    private static final int ID_HOSTS = 5;
    private static final int ID_IMPORT = 3;
    private static final int ID_EXPORT = 4;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        passwordRepository = AppRepository.passwordStore();
        settingsStore = AppRepository.appPrefs();

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new ListAdapter(Collections.emptyList());

        BaseBinder linkBinder = new SettingItemBinder();
        linkBinder.setOnItemClickListener((v, pos, item) -> {
            switch (((SettingItem) item).getId()) {
                case ID_IMPORT:
                    launchImportPicker();
                    break;
                case ID_EXPORT:
                    confirmExport();
                    break;
                case ID_SEARCH:
                    FragmentUtils.open(this, SearchFragment.class);
                    break;
                case ID_HOSTS:
                    FragmentUtils.open(this, HostListFragment.class);
                    break;
            }
        });
        adapter.register(SettingItem.class, linkBinder);
        BaseBinder switchBinder = new SwitchBinder();
        switchBinder.setOnItemClickListener((v, pos, item) -> {
            SwitchItem switchItem = (SwitchItem) item;
            // Flips the state the row currently shows and stores it in the settings. Only then
            // does it update the item and redraw just that position.
            if (switchItem.getId() == ID_SWITCH_ON) {
                boolean on = !switchItem.isChecked();
                AppSettings settings = settingsStore.getSettings();
                settings.setEnabled(on);
                settingsStore.save(settings);
                switchItem.setChecked(on);
                adapter.notifyItemChanged(pos);
            }
        });
        adapter.register(SwitchItem.class, switchBinder);

        recyclerView.setAdapter(adapter);
        SettingsSearchLocator.attach(this, recyclerView);
        // Builds the five rows from the current settings and applies them as a diff against the
        // empty starting list.
        setItems(buildItems());
    }

    public final void confirmExport() {
        // With nothing stored, only a toast is shown; no dialog or file picker opens.
        if (passwordRepository.isEmpty()) {
            Toasts.showToast(requireContext(), ResourceIds.no_passwords);
            return;
        }
        confirmDialog.show(
                getString(ResourceIds.export_passwords),
                getString(ResourceIds.export_warning),
                new ExportConfirmCallback(this, requireContext()));
    }

    public final void exportCsv(Uri uri, String uriName) {
        // With a null uri there is no target, so nothing is written and no message is shown.
        if (uri == null) {
            return;
        }

        ((SingleSubscribeProxy) Single.fromCallable(() -> {
            List<PasswordEntry> entries = passwordRepository.getAll();
            BufferedWriter buffer = null;
            try {
                buffer = new BufferedWriter(new OutputStreamWriter(UriUtils.openOutputStream(requireContext(), uri)));
                buffer.append("name,url,username,password,note\n");
                for (PasswordEntry entry : entries) {
                    String line = CsvCodec.toCsvLine(entry);
                    // A null line from the codec still gets its newline, which leaves an empty row
                    // for that entry.
                    if (line != null) {
                        buffer.append(line);
                    }
                    buffer.append('\n');
                }
                // Only true is ever returned. Any exception while opening or writing goes to the
                // error consumer, which logs it, and no toast is shown.
                return true;
            }
            finally {
                IoUtils.closeQuietly(buffer);
            }
        })
                .subscribeOn(TaskExecutor.background())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.until(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe((result) -> {
                    Boolean success = (Boolean) result;
                    if (!success) {
                        return;
                    }
                    if (uriName != null) {
                        Toasts.showMessage(requireContext(), ResourceIds.export_complete,
                                requireContext().getString(ResourceIds.exported_to, uriName));
                    }
                    else {
                        Toasts.showToast(requireContext(), ResourceIds.exported);
                    }
                }, (error) -> Logger.error((Throwable) error));
    }

    public final void launchImportPicker() {
        openDocumentLauncher.launch(new String[] { "text/*" }, (uri) -> importCsv(uri));
    }

    /**
     * The Single yields a code: the number of imported entries when positive, 0 when no row
     * parsed, -1 for an unrecognised header and -2 when the store rejects the batch.
     */
    public final void importCsv(Uri uri) {
        if (uri == null) {
            return;
        }

        ((SingleSubscribeProxy) Single.fromCallable(() -> {
            BufferedReader buffer = null;
            try {
                buffer = new BufferedReader(new InputStreamReader(UriUtils.openInputStream(requireContext(), uri)));
                List<PasswordEntry> entries = new ArrayList<>();

                // There may be fields with line breaks
                int end = 0;
                StringBuilder record = new StringBuilder();

                int headerCount = 0;
                String line = buffer.readLine();
                // parseHeader gives the column count that every later record is parsed with. A
                // result of 0 means the header is not recognised, and the import ends with -1.
                if ((headerCount = CsvCodec.parseHeader(line)) == 0) {
                    return -1;
                }

                String s;
                // end holds the running quote count of the record being built, across all of its
                // physical lines.
                while ((s = buffer.readLine()) != null) {
                    if (end != 0) { // last entry had a line break in a field
                        record.append("\n");
                        record.append(s);
                    }
                    else {
                        record.setLength(0);
                        record.append(s);
                        end = 0;
                    }

                    // Count quotes
                    for (int i = 0, n = s.length(); i < n; ++i) {
                        if (s.charAt(i) == '"') {
                            ++end;
                        }
                    }

                    // An even count means every quoted field is closed, so the record is complete.
                    // For example, the line a,"x has one quote, so the record stays open. The next
                    // line y",b brings the total to two, and both lines are joined with a newline
                    // and parsed as one record. A doubled quote inside a field adds two and keeps
                    // the parity.
                    if (end % 2 == 0) {
                        PasswordEntry entry = CsvCodec.parseLine(record.toString(), headerCount);
                        if (entry != null) {
                            entries.add(entry);
                        }
                        end = 0;
                    }
                }

                // If the file ends with an odd quote count, the unfinished record is never parsed.
                // Only a non-empty batch is handed to the store.
                if (!entries.isEmpty()) {
                    return passwordRepository.importEntries(entries) ? entries.size() : -2;
                }
            }
            finally {
                IoUtils.closeQuietly(buffer);
            }
            return 0; // no entries
        })
                .subscribeOn(TaskExecutor.background())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.of(getViewLifecycleOwner())))
                .subscribe((result) -> {
                    // This subscription is bound to the view lifecycle. A zero count shows
                    // nothing, while both negative codes share one failure toast.
                    Integer count = (Integer) result;
                    if (count > 0) {
                        Toasts.showText(requireContext(), getString(ResourceIds.imported_count, count));
                    }
                    else if (count < 0) {
                        Toasts.showToast(requireContext(), ResourceIds.import_failed);
                    }
                }, (error) -> Logger.error((Throwable) error));
    }

    private void setItems(List items) {
        // Does nothing until onViewCreated has created the adapter.
        if (adapter == null) {
            return;
        }

        // The diff must be computed against the adapter's current items before setItems replaces
        // them. Done afterwards, it would compare the new list with itself and dispatch no
        // changes.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ItemDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diff.dispatchUpdatesTo(adapter);
    }

    /**
     * Rows appear in this order. The switch starts from the stored enabled flag, and the import
     * and export rows carry a summary line.
     */
    private List buildItems() {
        List<Object> items = new ArrayList<>();
        items.add(new SwitchItem(ID_SWITCH_ON, getString(ResourceIds.save_passwords), settingsStore.getSettings().isEnabled()));
        items.add(new SettingItem(ID_SEARCH, getString(ResourceIds.passwords)));
        items.add(new SettingItem(ID_HOSTS, getString(ResourceIds.hosts)));
        items.add(new SettingItem(ID_IMPORT, getString(ResourceIds.import_passwords), getString(ResourceIds.import_passwords_summary)));
        items.add(new SettingItem(ID_EXPORT, getString(ResourceIds.export_passwords), getString(ResourceIds.export_passwords_summary)));
        return items;
    }

    @Override
    public void onSetupTitleBar(TitleBar index) {
        super.onSetupTitleBar(index);
        TitleHelper.applyTitle(index, getString(ResourceIds.password_settings));
    }

    /**
     * Registers the same five rows, by id and label, as buildItems, under the settings then
     * password settings path for settings search. A row added to buildItems needs a matching entry
     * here.
     */
    public static List buildSearchIndex(Context context) {
        int[] path = { ResourceIds.settings, ResourceIds.password_settings };
        SearchIndexBuilder indexer = new SearchIndexBuilder(context, PasswordCsvFragment.class, path);
        indexer.add(ID_SWITCH_ON, ResourceIds.save_passwords);
        indexer.add(ID_SEARCH, ResourceIds.passwords);
        indexer.add(ID_HOSTS, ResourceIds.hosts);
        indexer.add(ID_IMPORT, ResourceIds.import_passwords);
        indexer.add(ID_EXPORT, ResourceIds.export_passwords);
        return indexer.build();
    }
}

/*
 * Shows the installed user scripts as a settings-style list: a global enable switch, an
 * auto-update interval row that appears only when some script has a download URL, a header, then
 * one row per script. Script info is read from LocalScriptStore on an IO thread, each entry gets
 * its stored state, and the rows are rebuilt from the in-memory scripts list and pushed through a
 * DiffUtil diff. Installs start from a URL, a picked file or the editor and pass through
 * parseScript, showInstallDialog and saveScript before reloadScript refreshes the row. Batch
 * updates run through fetchUpdate and are guarded by the updating flag. buildItems needs store,
 * preferences and the title-bar update action to be set first.
 */
package app.userscript2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import adapter.BaseBinder;
import adapter.ListAdapter;

import app.script.LocalScriptStore;
import app.userscript.ContentRule;
import app.userscript.ScriptMeta;

import base.BaseListFragment;

import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.utils.Toasts;
import com.valmeno.support.widget.TitleBar;

import core.util.FileUtils;

import dialog.DialogBuilder;

import editor.ScriptEditorFragment;

import executor.TaskExecutor;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import items.HeaderBinder;
import items.HeaderItem;
import items.SettingItem;
import items.SettingItemBinder;
import items.SwitchBinder;
import items.SwitchItem;

import logging.Logger;

import mainthread.UiSchedulers;

import mark.via.settings.search.SearchIndexBuilder;
import mark.via.settings.search.SettingsSearchLocator;

import prefs.AppPrefs;
import prefs.ScriptSettings;

import repository.AppRepository;

import app.resources.ArrayIds;
import app.resources.DrawableIds;
import app.resources.ResourceIds;

import rx.LifecycleScopes;

import util.ScriptDialogs;

public class ScriptManagerFragment extends BaseListFragment {
    /**
     * In-memory model of the listed scripts, in row order, holding ScriptMeta entries. It is
     * recreated in onViewCreated and every row rebuild reads from it.
     */
    public List scripts;
    public ListAdapter adapter;
    public LocalScriptStore store;
    public AppPrefs preferences;
    public View updateAction;
    /**
     * True while a batch update from updateScripts is running; checkUpdates and updateScripts do
     * nothing while it is set.
     */
    public boolean updating;
    /**
     * Makes the "id" argument scroll to its script only on the first load, not on later reloads.
     */
    public boolean loaded = false;
    /**
     * Registered as a field initializer because the Activity Result API needs the launcher to
     * exist before the fragment is created; the picked document goes to installFromUri, or null if
     * the user cancels.
     */
    public final ActivityResultLauncher<String[]> filePicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::installFromUri);

    /**
     * The "id" is the script that loadScripts scrolls to on its first load; 0 or an unknown id
     * means no scrolling.
     */
    public static Bundle newArguments(int id) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        return bundle;
    }

    /**
     * Opens the manager at the install step of the script at url (a .user.js link).
     */
    public static Bundle newInstallArguments(String url) {
        // onViewCreated acts on this "url" only when there is no saved state, so recreating the
        // fragment does not prompt again.
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        return bundle;
    }

    /**
     * Rebuilds every row from scripts. On an empty list it returns no rows and leaves
     * updateAction's visibility as it is. Otherwise the order is: switch (id 1), optional interval
     * row (id 2), header, then one ScriptItem per script. Each ScriptItem gets the global enabled
     * flag.
     */
    private List buildItems() {
        if (scripts.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        List list = new ArrayList<>();
        boolean hasUrl = false;
        // Stops at the first script with a download URL; one is enough to show both the update
        // action and the interval row.
        Iterator iterator = scripts.iterator();
        while (iterator.hasNext()) {
            if (((ScriptMeta) iterator.next()).getDownloadUrl() != null) {
                hasUrl = true;
                break;
            }
        }
        boolean enabled = preferences.getScriptSettings().isEnabled();
        list.add(new SwitchItem(1, getString(ResourceIds.enable_scripts), enabled));
        updateAction.setVisibility(hasUrl ? View.VISIBLE : View.GONE);
        if (hasUrl) {
            // getUpdateIntervalIndex returns 0 to 4, so the update_intervals array must have at
            // least five entries in the same order as the day table.
            list.add(new SettingItem(2, getString(ResourceIds.auto_update),
                    getResources().getStringArray(ArrayIds.update_intervals)[getUpdateIntervalIndex()]));
        }
        list.add(new HeaderItem(getString(ResourceIds.scripts)));
        for (ScriptMeta script : (List<ScriptMeta>) scripts) {
            list.add(new ScriptItem(script, enabled));
        }
        return list;
    }

    /**
     * Builds settings-search entries for this screen. Keys 1 and 2 match the ids of the switch and
     * interval rows, which is how a search hit finds its row.
     */
    public static List getSearchEntries(Context context) {
        int[] titles = {ResourceIds.scripts};
        SearchIndexBuilder entries = new SearchIndexBuilder(context, ScriptManagerFragment.class, titles);
        entries.add(1, ResourceIds.enable_scripts);
        entries.add(2, ResourceIds.auto_update);
        return entries.build();
    }

    // The stored interval is in milliseconds; the choices are 0, 1, 3, 7 and 15 days.
    private int getUpdateIntervalIndex() {
        // Picks the largest threshold that is not above the stored value. For example, 259200000
        // (3 days) gives index 2, and 5 days also gives 2. A negative or missing-as-zero value
        // stays at index 0. 15 days is 1296000000, which still fits in int arithmetic.
        long interval = preferences.getLong("scripts");
        int[] days = {0, 1, 3, 7, 15};
        int index = 0;
        for (int i = 0; i < 5; i++) {
            if (interval >= days[i] * 86400000) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Reads all script info on the IO thread, then on the main thread fills each entry's state,
     * replaces scripts and submits the rows. The subscription is tied to the view lifecycle, so a
     * result that arrives after the view is destroyed is dropped.
     */
    private void loadScripts() {
        Single.fromCallable(() -> store.getAllScriptInfos()).subscribeOn(TaskExecutor.io()).observeOn(UiSchedulers.mainThread()).to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(result -> {
                    List list = (List) result;
                    // Only the first load, before loaded is set, looks at the "id" argument; 0
                    // matches no script.
                    int targetId = !loaded && getArguments() != null ? getArguments().getInt("id", 0) : 0;
                    int size = list.size();
                    int targetIndex = -1;
                    for (int i = 0; i < size; i++) {
                        ScriptMeta script = (ScriptMeta) list.get(i);
                        script.setState(store.getState(script.getId()));
                        if (script.getId() == targetId) {
                            targetIndex = i;
                        }
                    }
                    scripts.clear();
                    scripts.addAll(list);
                    List items = buildItems();
                    submitItems(items);
                    if (targetIndex >= 0) {
                        // Script rows come after the settings rows at the top of the list.
                        int offset = 0;
                        // Counts the rows before the first ScriptItem. With a download URL present
                        // these are the switch, interval and header rows, so the offset is 3 and
                        // targetIndex 2 scrolls to position 5. Without one the offset is 2.
                        Iterator iterator = items.iterator();
                        while (iterator.hasNext() && !(iterator.next() instanceof ScriptItem)) {
                            offset++;
                        }
                        recyclerView.scrollToPosition(offset + targetIndex);
                    }
                    loaded = true;
                }, error -> Logger.error(error));
    }

    /**
     * Saves the chosen interval in milliseconds under "scripts". For example, choice 3 stores 7 ×
     * 86400000 = 604800000. The rows are then rebuilt so the interval row shows the new label.
     */
    private void showUpdateIntervalDialog(SettingItem item, int position) {
        DialogBuilder.with(getContext()).setTitle(ResourceIds.auto_update)
                .setSingleChoiceItems(ArrayIds.update_intervals, getUpdateIntervalIndex(), (parent, view, which, id) -> {
                    int[] days = {0, 1, 3, 7, 15};
                    preferences.putLong("scripts", days[which] * 86400000);
                    submitItems(buildItems());
                }).show();
    }

    /**
     * The diff is computed against the adapter's current items before they are replaced. setItems
     * must come before dispatchUpdatesTo so the adapter already holds the new list when it is
     * notified. The diff runs synchronously on the calling thread.
     */
    private void submitItems(List items) {
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ScriptDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        result.dispatchUpdatesTo(adapter);
        setEmpty(items.isEmpty());
    }

    public final void showAddMenu(View view) {
        DialogBuilder.with(getContext()).setItems(new String[]{getString(ResourceIds.add),
                getString(ResourceIds.import_from_url), getString(ResourceIds.import_from_file)}, (parent, itemView, which, id) -> {
            // which follows the order of the three strings above; -1 tells the editor to create a
            // new script.
            if (which == 0) {
                openNewScript(-1);
            } else if (which == 1) {
                importFromUrl();
            } else if (which == 2) {
                importFromFile();
            }
        }).showAsPopup(view);
    }

    /**
     * Saves on a background thread: an id above 0 updates that script, otherwise a new one is
     * added. key and name are read before the async step so the callbacks do not touch script
     * again. On success the row is reloaded and the script is verified; otherwise a failure toast
     * is shown.
     */
    public final void saveScript(ContentRule script, int id) {
        String key = script.getScriptId();
        String name = script.getMeta().getName();
        Single.fromCallable(() -> {
            int scriptId = id;
            if (scriptId > 0) {
                // A failed update turns scriptId into 0, so it ends up on the failure path like a
                // failed add.
                if (!store.updateScript(scriptId, script)) {
                    scriptId = 0;
                }
            } else {
                scriptId = store.addScript(script);
            }
            // Optional.ofNullable(null) marks failure. A missing row after a save counts as failed too.
            return Optional.ofNullable(scriptId > 0 ? store.getScriptInfo(scriptId) : null);
        }).subscribeOn(TaskExecutor.io()).observeOn(UiSchedulers.mainThread()).to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(result -> {
                    Optional box = (Optional) result;
                    if (box.isPresent()) {
                        Toasts.show(getContext(), getString(ResourceIds.install_success, name));
                        reloadScript(((ScriptMeta) box.get()).getId());
                        verifyScript(key, name);
                        return;
                    }
                    Toasts.show(getContext(), getString(ResourceIds.install_failed, name));
                }, error -> Logger.error(error));
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // scripts and the adapter are recreated with each view, so a new view starts empty until
        // loadScripts finishes.
        scripts = new ArrayList<>();
        adapter = new ListAdapter(Collections.EMPTY_LIST);
        BaseBinder switchBinder = new SwitchBinder();
        switchBinder.setOnItemClickListener((itemView, position, item) -> {
            SwitchItem switchItem = (SwitchItem) item;
            // Only the global switch (id 1) is handled. The new value is the opposite of the row's
            // current checked state. The rebuild pushes that flag into every ScriptItem.
            if (switchItem.getId() != 1) {
                return;
            }
            ScriptSettings settings = preferences.getScriptSettings();
            settings.setEnabled(!switchItem.isChecked());
            preferences.saveScriptSettings(settings);
            submitItems(buildItems());
        });
        adapter.register(SwitchItem.class, switchBinder);
        BaseBinder settingBinder = new SettingItemBinder();
        settingBinder.setOnItemClickListener((itemView, position, item) -> {
            SettingItem settingItem = (SettingItem) item;
            if (settingItem.getId() != 2) {
                return;
            }
            showUpdateIntervalDialog(settingItem, position);
        });
        adapter.register(SettingItem.class, settingBinder);
        HeaderBinder headerBinder = new HeaderBinder();
        adapter.register(HeaderItem.class, headerBinder);
        ScriptItemBinder scriptBinder = new ScriptItemBinder();
        scriptBinder.setOnCheckedChangeListener((itemView, position, checked, item) -> {
            // Updates the matching entry in scripts and the row's own script object, then persists
            // the flag. No rebuild happens here, because the switch widget already shows the new
            // state.
            int index = indexOf(item.getScript().getId());
            if (index >= 0) {
                ((ScriptMeta) scripts.get(index)).setEnabled(checked);
            }
            item.getScript().setEnabled(checked);
            store.setScriptEnabled(item.getScript().getId(), checked);
        });
        scriptBinder.setOnItemClickListener((itemView, position, item) -> {
            ScriptMeta script = ((ScriptItem) item).getScript();
            // A broken script is not opened in the editor. Instead the user is offered a reinstall
            // from its download URL under the same id, so the saved result replaces the existing
            // row rather than adding one.
            if (script.isBroken()) {
                DialogBuilder.with(getContext()).setTitle(script.getName())
                        .setMessage(getString(ResourceIds.script_reinstall_message))
                        .setPositiveButton(android.R.string.ok, (dialogView, result) -> installFromUrl(script.getDownloadUrl(), script.getId()))
                        .setNegativeButton(android.R.string.cancel, null).show();
                return;
            }
            editScript(script);
        });
        scriptBinder.setOnItemLongClickListener((itemView, position, item) -> {
            ScriptMeta script = ((ScriptItem) item).getScript();
            DialogBuilder builder = DialogBuilder.with(itemView.getContext());
            List menu = new ArrayList<>();
            menu.add(new DialogBuilder.MenuItem(1, getString(ResourceIds.edit)));
            // Update and Homepage appear only for non-empty URLs; the menu ids 1 to 5 stay fixed
            // whichever entries are shown, so the handler below can switch on id rather than
            // position.
            if (script.getDownloadUrl() != null && !script.getDownloadUrl().isEmpty()) {
                menu.add(new DialogBuilder.MenuItem(2, getString(ResourceIds.update)));
            }
            if (script.getHomepageUrl() != null && !script.getHomepageUrl().isEmpty()) {
                menu.add(new DialogBuilder.MenuItem(3, getString(ResourceIds.homepage)));
            }
            menu.add(new DialogBuilder.MenuItem(4, getString(ResourceIds.copy_link)));
            menu.add(new DialogBuilder.MenuItem(5, getString(ResourceIds.delete)));
            builder.setMenu(menu, (parent, menuView, which, id) -> {
                if (id == 1L) {
                    editScript(script);
                } else if (id == 2L) {
                    updateScript(script);
                } else if (id == 3L) {
                    openHomepage(script);
                } else if (id == 4L) {
                    Toasts.copy(getContext(), script.getDownloadUrl(), ResourceIds.link_copied);
                } else if (id == 5L) {
                    confirmDelete(position, script);
                }
            });
            builder.showAsPopup(itemView);
            // Returning true consumes the long press so it does not also count as a click.
            return true;
        });
        adapter.register(ScriptItem.class, scriptBinder);
        recyclerView.setAdapter(adapter);
        SettingsSearchLocator.attach(this, recyclerView);
        loadScripts();
        // bundle is null only on first creation, so a restored fragment does not start the URL
        // install again.
        if (bundle == null && getArguments() != null && getArguments().getString("url") != null) {
            installFromUrl(getArguments().getString("url"));
        }
    }

    public final void confirmDelete(int position, ScriptMeta script) {
        DialogBuilder.with(getContext()).setTitle(ResourceIds.delete)
                .setMessage(getString(ResourceIds.delete_confirm, script.getName()))
                .setPositiveButton(android.R.string.ok, (view, result) -> {
                    // The store deletion and cleanup run in the background while the row is
                    // removed at once, without waiting. The removal looks the script up by id, so
                    // a position that has shifted does not matter.
                    TaskExecutor.execute(() -> {
                        store.deleteScript(script.getId());
                        store.cleanUp();
                    });
                    int index = indexOf(script.getId());
                    if (index >= 0) {
                        scripts.remove(index);
                        submitItems(buildItems());
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Checks a saved script in the background by its key and does nothing for an empty key. When
     * the check returns false, a snackbar offers to open the editor for that key with the flag set
     * to true. Errors are only logged.
     */
    public final void verifyScript(String key, String name) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        Single.fromCallable(() -> store.verify(key)).subscribeOn(TaskExecutor.io()).observeOn(UiSchedulers.mainThread()).to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(result -> {
                    if (!(Boolean) result) {
                        Toasts.showSnackbar(getContext(), getString(ResourceIds.script_check_failed, name),
                                getString(ResourceIds.open),
                                view -> FragmentUtils.open(this, ScriptEditorFragment.class, ScriptEditorFragment.newArguments(key, true)));
                    }
                }, error -> Logger.warn(error));
    }

    @Override
    public void onSetupTitleBar(TitleBar titleBar) {
        super.onSetupTitleBar(titleBar);
        titleBar.setTitle(getString(ResourceIds.scripts));
        titleBar.addAction(TitleBar.Action.create(ContextCompat.getDrawable(getContext(), DrawableIds.ic_add),
                getString(ResourceIds.add)), view -> showAddMenu(view));
        // A generated id lets the update action be found again right away; buildItems shows or
        // hides this view depending on whether any script has a download URL.
        int updateId = View.generateViewId();
        titleBar.addAction(new TitleBar.Action(updateId, 0, null, getString(ResourceIds.update)), view -> checkUpdates());
        updateAction = titleBar.findViewById(updateId);
    }

    public final void editScript(ScriptMeta script) {
        // A null script is ignored. Otherwise the script opens by id, and openEditor skips ids
        // that are not positive.
        if (script == null) {
            return;
        }
        openEditor(script.getId());
    }

    public final void openNewScript(int id) {
        // Listens once for the editor's "editor_result" on the parent fragment manager, bound to
        // this fragment's lifecycle. The listener clears itself after the first result, and an
        // "id" in the result reloads or inserts that script's row. Here the id is passed as is,
        // such as -1 for a new script.
        getParentFragmentManager().setFragmentResultListener("editor_result", this, (key, result) -> {
            if (result != null && result.containsKey("id")) {
                reloadScript(result.getInt("id"));
            }
            getParentFragmentManager().clearFragmentResultListener("editor_result");
        });
        FragmentUtils.open(this, ScriptEditorFragment.class, ScriptEditorFragment.newArguments(id));
    }

    public final void openEditor(int id) {
        // Unlike openNewScript, ids of 0 or below do nothing here.
        if (id <= 0) {
            return;
        }
        getParentFragmentManager().setFragmentResultListener("editor_result", this, (key, result) -> {
            if (result != null && result.containsKey("id")) {
                reloadScript(result.getInt("id"));
            }
            getParentFragmentManager().clearFragmentResultListener("editor_result");
        });
        FragmentUtils.open(this, ScriptEditorFragment.class, ScriptEditorFragment.newArguments(id));
    }

    public final Maybe<String> download(String url) {
        // In RxJava a Maybe.fromCallable that returns null completes empty, so a null download
        // ends the install chain quietly with no dialog.
        return Maybe.fromCallable(() -> FileUtils.download(url));
    }

    // Reads the stream as a user script; gives "" when no "// ==UserScript==" header appears within the first 32 lines.
    public final Maybe<String> readScript(InputStream stream) {
        return Maybe.fromCallable(() -> {
            // With a null stream the Maybe completes empty.
            if (stream == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            boolean found = false;
            try {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                    int lineCount = 0;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lineCount++;
                        if (!found) {
                            if (line.startsWith("// ==UserScript==")) {
                                found = true;
                            }
                            if (!found && lineCount > 32) {
                                break;
                            }
                        }
                        builder.append(line);
                        builder.append("\n");
                    }
                }
            } catch (Exception e) {
                // The exception is rethrown after printing, so it reaches the subscriber's error
                // callback, which logs it.
                e.printStackTrace();
                throw e;
            } finally {
                try {
                    // The reader already closed the stream; any exception from this second close
                    // is ignored.
                    stream.close();
                } catch (Exception ignored) {
                }
            }
            return found ? builder.toString() : "";
        });
    }

    public final void importFromFile() {
        // The picker offers only these three MIME types; the result goes to installFromUri through
        // filePicker.
        filePicker.launch(new String[]{"text/plain", "application/javascript", "text/javascript"});
    }

    public final void installFromUri(Uri uri) {
        if (uri == null) {
            return;
        }
        try {
            // openInputStream can throw, for example when the document is gone; that is logged and
            // nothing is shown to the user.
            installFromStream(getContext().getContentResolver().openInputStream(uri));
        } catch (Exception e) {
            Logger.warn(e);
        }
    }

    public final void importFromUrl() {
        DialogBuilder.with(getContext()).setTitle(ResourceIds.import_from_url).addInput("", getString(ResourceIds.url_hint), 1)
                .setPositiveButton(android.R.string.ok, (view, result) -> {
                    String[] inputs = result.inputs;
                    if (inputs != null && inputs.length >= 1) {
                        // The input is trimmed, and URLUtil.isNetworkUrl accepts only http and
                        // https URLs; anything else shows the invalid-URL toast.
                        String url = inputs[0].trim();
                        if (!URLUtil.isNetworkUrl(url)) {
                            Toasts.show(getContext(), ResourceIds.invalid_url);
                            return;
                        }
                        installFromUrl(url);
                    }
                }).show();
    }

    /**
     * Linear search of scripts by id; returns -1 when no entry matches, and callers check for that
     * before indexing.
     */
    public final int indexOf(int id) {
        int size = scripts.size();
        for (int i = 0; i < size; i++) {
            if (((ScriptMeta) scripts.get(i)).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Passes a null URL and id 0, so parseScript matches an existing install by the script's own
     * id. The downloading toast is shown here too, even for a local file.
     */
    public final void installFromStream(InputStream stream) {
        Toasts.show(getContext(), getString(ResourceIds.downloading));
        readScript(stream).flatMap(text -> parseScript(text, null, 0)).subscribeOn(TaskExecutor.io()).observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner())).subscribe(result -> {
            Pair pair = (Pair) result;
            showInstallDialog((ContentRule) pair.first, (ScriptMeta) pair.second);
        }, error -> Logger.warn(error));
    }

    public final void installFromUrl(String url) {
        installFromUrl(url, 0);
    }

    /**
     * An id above 0 makes the parsed script replace that stored script; 0 means add new, or match
     * by the script's own id.
     */
    public final void installFromUrl(String url, int id) {
        Toasts.show(getContext(), getString(ResourceIds.downloading));
        download(url).flatMap(text -> parseScript(text, url, id)).subscribeOn(TaskExecutor.io()).observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner())).subscribe(result -> {
            Pair pair = (Pair) result;
            showInstallDialog((ContentRule) pair.first, (ScriptMeta) pair.second);
        }, error -> Logger.warn(error));
    }

    /**
     * Reads the script and its state from the store on the calling thread. A script not yet in
     * scripts is put at the top and the list scrolls to position 0; a known one is replaced in
     * place. Verification is started in the background, and its result is not used here.
     */
    public final void reloadScript(int id) {
        ScriptMeta script = store.getScriptInfo(id);
        if (script == null) {
            return;
        }
        script.setState(store.getState(id));
        int index = indexOf(id);
        if (index < 0) {
            scripts.add(0, script);
            submitItems(buildItems());
            if (recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().scrollToPosition(0);
            }
        } else {
            scripts.set(index, script);
            submitItems(buildItems());
        }
        TaskExecutor.execute(() -> store.verify(store.getKey(id)));
    }

    public final void openHomepage(ScriptMeta script) {
        String homepage = script.getHomepageUrl();
        if (homepage != null && !homepage.isEmpty()) {
            // setPackage limits the VIEW intent to this app's own package, so the homepage opens
            // inside the app.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(homepage)).setPackage(getContext().getPackageName()));
        }
    }

    public final Maybe<Pair> parseScript(String text, String url, int id) {
        return Maybe.fromCallable(() -> {
            // A null parse result becomes Pair(null, null), which showInstallDialog reports as a
            // parse failure.
            ContentRule script = ContentRule.create(text, url);
            if (script == null) {
                return new Pair(null, null);
            }
            // With an id the existing script is found by id; otherwise it is found by the parsed
            // script's own id, so reinstalling the same script is offered as an update instead of
            // a duplicate.
            ScriptMeta existing = id > 0 ? store.getScriptInfo(id) : store.findScriptInfoByScriptId(script.getScriptId());
            return new Pair(script, existing);
        });
    }

    public final void checkUpdates() {
        if (!updating) {
            List list = new ArrayList<>();
            // Only enabled scripts whose download URL is http or https are candidates; if there
            // are none, no dialog appears.
            for (ScriptMeta script : (List<ScriptMeta>) scripts) {
                if (script.isEnabled() && URLUtil.isNetworkUrl(script.getDownloadUrl())) {
                    list.add(script);
                }
            }
            if (list.size() > 0) {
                DialogBuilder builder = DialogBuilder.with(getContext());
                builder.setTitle(ResourceIds.update);
                if (list.size() == 1) {
                    builder.setMessage(getString(ResourceIds.update_script_confirm, ((ScriptMeta) list.get(0)).getName()));
                } else {
                    int size = list.size();
                    String[] names = new String[size];
                    // checked holds every index from 0 to size-1, so all candidates start out
                    // selected.
                    int[] checked = new int[size];
                    for (int i = 0; i < size; i++) {
                        names[i] = ((ScriptMeta) list.get(i)).getName();
                        checked[i] = i;
                    }
                    builder.setMultiChoiceItems(names, checked);
                }
                builder.setPositiveButton(android.R.string.ok, (view, result) -> {
                    // A single candidate had a plain confirm message with no choices, so it is
                    // updated directly without reading checkedItems.
                    if (list.size() == 1) {
                        updateScripts(list);
                        return;
                    }
                    int[] selected = result.checkedItems;
                    if (selected != null && selected.length > 0) {
                        List chosen = new ArrayList<>();
                        // The selected values are indexes into list, the filtered candidates, not
                        // into scripts.
                        for (int index : selected) {
                            chosen.add((ScriptMeta) list.get(index));
                        }
                        updateScripts(chosen);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
        }
    }

    public final void showInstallDialog(ContentRule script, ScriptMeta existing) {
        // A null script comes from Pair(null, null) in parseScript and shows the parse-failed
        // toast. If createInstallDialog returns null, nothing is shown.
        if (script == null) {
            Toasts.show(getContext(), ResourceIds.parse_failed);
            return;
        }
        DialogBuilder builder = ScriptDialogs.createInstallDialog(getContext(), script, existing);
        if (builder == null) {
            return;
        }
        boolean exists = existing != null;
        // Choosing OK with an existing match saves under its id, which replaces it; with no match
        // 0 is passed, which adds a new script.
        builder.setPositiveButton(android.R.string.ok, (view, result) -> saveScript(script, exists ? existing.getId() : 0));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    public final void updateScript(ScriptMeta script) {
        // A single update goes through the normal install dialog, unlike a batch update, which
        // saves without asking.
        String url = script.getDownloadUrl();
        if (url != null && !url.isEmpty()) {
            installFromUrl(url, script.getId());
        }
    }

    public final Observable<Optional<ScriptMeta>> fetchUpdate(ScriptMeta script) {
        // url, enabled and id are read before the async work. enabled is carried onto the parsed
        // script so an update keeps the script's on/off choice.
        String url = script.getDownloadUrl();
        boolean enabled = script.isEnabled();
        int id = script.getId();
        // A null download becomes an empty Optional. An exception thrown by the download, parse or
        // store calls is not turned into one; it reaches the subscriber's error callback.
        return Observable.fromCallable(() -> Optional.ofNullable(FileUtils.download(url))).map((Optional<String> result) -> {
            Optional content = (Optional) result;
            if (!content.isPresent()) {
                // Every failure is returned as an empty Optional, not an error, so one failed script
                // does not stop the others in a batch update.
                return Optional.<ScriptMeta>empty();
            }
            ContentRule parsed = ContentRule.create((String) content.get(), url);
            if (parsed == null) {
                return Optional.<ScriptMeta>empty();
            }
            parsed.setEnabled(enabled);
            int scriptId = id;
            // Same save rule as saveScript: an id above 0 updates, a failed update becomes 0,
            // otherwise the script is added.
            if (scriptId > 0) {
                if (!store.updateScript(scriptId, parsed)) {
                    scriptId = 0;
                }
            } else {
                scriptId = store.addScript(parsed);
            }
            if (scriptId <= 0) {
                return Optional.<ScriptMeta>empty();
            }
            ScriptMeta updated = store.getScriptInfo(scriptId);
            if (updated != null) {
                updated.setState(store.getState(scriptId));
            }
            return Optional.<ScriptMeta>ofNullable(updated);
        }).subscribeOn(TaskExecutor.io());
    }

    public final void updateScripts(List list) {
        if (!updating && list != null && list.size() > 0) {
            // This flag blocks overlapping runs from the menu and the title bar. It is cleared in
            // the completion and error callbacks.
            updating = true;
            Toasts.show(getContext(), ResourceIds.updating);
            // Several scripts are fetched through flatMap, and each fetch subscribes on the IO
            // scheduler, so downloads can overlap and results arrive in the order they finish, not
            // list order.
            Observable<Optional<ScriptMeta>> updates = list.size() == 1 ? fetchUpdate((ScriptMeta) list.get(0))
                    : Observable.fromIterable(list).flatMap(script -> fetchUpdate((ScriptMeta) script));
            // The scope follows the fragment's lifecycle rather than the view's, unlike the other
            // subscriptions here.
            updates.subscribeOn(TaskExecutor.io()).observeOn(UiSchedulers.mainThread()).to(LifecycleScopes.from(this))
                    .subscribe(result -> {
                        Optional box = (Optional) result;
                        // Empty results from failed scripts are skipped; every successful one
                        // updates or inserts its row and rebuilds the list.
                        if (!box.isPresent()) {
                            return;
                        }
                        ScriptMeta script = (ScriptMeta) box.get();
                        int index = indexOf(script.getId());
                        if (index < 0) {
                            scripts.add(0, script);
                        } else {
                            scripts.set(index, script);
                        }
                        submitItems(buildItems());
                    }, error -> {
                        // An error ends the whole batch with no finish toast and no
                        // store.onUpdated call; clearing the flag still allows a later run.
                        Logger.error(error);
                        updating = false;
                    }, () -> {
                        Toasts.show(getContext(), ResourceIds.update_finished);
                        // onUpdated runs in the background only after every fetch has completed.
                        TaskExecutor.execute(() -> store.onUpdated());
                        updating = false;
                    });
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // store and preferences are set here, before any view exists, because onViewCreated,
        // loadScripts and buildItems use them.
        store = AppRepository.getInstance().getScriptStore();
        preferences = AppRepository.prefs();
    }
}

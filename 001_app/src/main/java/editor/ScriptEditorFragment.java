/*
 * Loads a user script into a plain multi-line EditText and saves it back through the shared
 * LocalScriptStore. onCreateContentView finds the script by the "key" argument (a script id
 * string) or by the int "id", and shows NEW_SCRIPT when nothing matches. save parses the text into
 * a ContentRule, then either updates the found script or adds a new one. It then posts
 * "editor_result" with the stored id and goes back.
 */
package editor;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valmeno.support.utils.Toasts;
import com.valmeno.support.widget.TitleBar;

import app.resources.ResourceIds;
import app.script.LocalScriptStore;
import app.userscript.ContentRule;
import app.userscript.ScriptMeta;

import base.BaseFragment;

import repository.AppRepository;

/**
 * Edits a user script's text (a new script for id -1) and saves it to the script store. Saving
 * delivers the fragment result "editor_result" with the script's "id".
 */
public class ScriptEditorFragment extends BaseFragment {
    /**
     * Text shown when no stored script matches the arguments; it holds only the metadata block.
     */
    public static final String NEW_SCRIPT = "// ==UserScript==\n// @name New script\n// @match *://*/*\n// ==/UserScript==\n";

    public EditText editor;
    private ScriptMeta script;

    public static Bundle newArguments(int id) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        return bundle;
    }

    /**
     * Opens the script stored under a key (its script id).
     */
    public static Bundle newArguments(String key, boolean fromCheck) {
        // Only the key goes into the bundle; onCreateContentView prefers "key" over "id" when both
        // are present.
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        return bundle;
    }

    @Override
    public void onSetupTitleBar(TitleBar titleBar) {
        titleBar.setTitle(getString(ResourceIds.edit));
        titleBar.addAction(new TitleBar.Action(View.generateViewId(), 0, null, getString(ResourceIds.save)), view -> save());
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        LocalScriptStore store = AppRepository.getInstance().getScriptStore();
        Bundle args = requireArguments();
        // A lookup that finds nothing leaves script null, so save then adds a new script instead
        // of updating one.
        script = args.containsKey("key") ? store.findScriptInfoByScriptId(args.getString("key")) : store.getScriptInfo(args.getInt("id"));
        editor = new EditText(requireContext());
        editor.setGravity(Gravity.TOP);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editor.setText(script == null ? NEW_SCRIPT : store.getScriptContent(script.getId()));
        return editor;
    }

    public void save() {
        // An existing script's download URL is passed into the new rule so that it survives the
        // edit; a new script gets null.
        ContentRule rule = ContentRule.create(editor.getText().toString(), script == null ? null : script.getDownloadUrl());
        if (rule == null) {
            Toasts.show(requireContext(), ResourceIds.parse_failed);
            return;
        }
        LocalScriptStore store = AppRepository.getInstance().getScriptStore();
        int id;
        if (script != null) {
            // The parsed rule is fresh, so the stored enabled state is copied onto it.
            rule.setEnabled(script.isEnabled());
            // A failed update maps to 0, so failed updates and failed adds both reach the same "id
            // <= 0" check below.
            id = store.updateScript(script.getId(), rule) ? script.getId() : 0;
        } else {
            id = store.addScript(rule);
        }
        if (id <= 0) {
            Toasts.show(requireContext(), getString(ResourceIds.install_failed, rule.getMeta().getName()));
            return;
        }
        Bundle result = new Bundle();
        result.putInt("id", id);
        // Posted to the parent fragment manager before leaving, so the listener there receives the
        // saved id.
        getParentFragmentManager().setFragmentResult("editor_result", result);
        onBackPressed();
    }
}

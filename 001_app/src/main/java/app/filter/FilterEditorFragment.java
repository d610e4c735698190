/*
 * Edits the custom filter rules file at the path that FilterStore reports, as plain monospace text
 * in a scrolling field. The file is read on the IO executor, and a digest of its text becomes the
 * baseline that isUnchanged compares the field against. The help link and back navigation go
 * through confirmThen, and the save action goes through saveAndExit. Both can reach saveFilters,
 * which writes the text through FilterStore, lists lines that FilterParser cannot parse, and runs
 * the follow-up action once that report is dismissed. FilterStore is injected in onAttach, which
 * comes before onViewCreated.
 */
package app.filter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.core.util.Pair;

import adblock.FilterStore;

import app.resources.ResourceIds;
import app.resources.ThemeAttrIds;

import app.util.CertificateFormatter;
import app.util.DeviceHelper;
import app.util.FileStore;
import app.util.TitleHelper;
import app.util.UrlCodec;
import util.ViewStyles;

import base.BaseFragment;

import builder.ViewBuilder;

import com.valmeno.support.utils.ColorUtils;
import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.widget.TitleBar;

import repository.AppRepository;

import dialog.DialogBuilder;

import filters.FilterParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import logging.Logger;

import mainthread.UiSchedulers;

import io.reactivex.rxjava3.core.Single;

import executor.TaskExecutor;

import rx.LifecycleScopes;

import theme.ThemeColors;
import theme.ViewSkinner;


public class FilterEditorFragment extends BaseFragment {

    public FilterStore filterStore;

    public EditText editText;
    public String path;
    /**
     * Holds the digest of the loaded text rather than the text itself; loadFile replaces it once
     * reading finishes.
     */
    public String originalText = "";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // filterStore must already be injected, which onAttach does.
        this.path = filterStore.getRulesPath();

        loadFile();
    }

    private void loadFile() {
        // Optional carries a null readText result, for example a missing file, through the Single
        // as an empty value.
        Single.fromCallable(() -> Optional.ofNullable(FileStore.readText(new File(path))))
                .subscribeOn(TaskExecutor.io())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(result -> {
                    if (result.isPresent()) {
                        String value = result.get();
                        // The baseline is computed from exactly the string put into the field, so
                        // an unedited field compares equal.
                        originalText = UrlCodec.digest(value);
                        editText.setText(value);
                    } else {
                        // With no file, the baseline is a digest of empty text.
                        originalText = UrlCodec.digest("");
                    }
                }, Logger::error);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup parent) {
        // fillViewport lets the edit text fill the screen.
        ScrollView scrollView = new ViewBuilder<>(
                new ScrollView(getContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .apply(v -> {
                    v.setFillViewport(true);
                    ViewStyles.styleScrollView(v);
                    ViewStyles.styleScrollbars(v);
                }).build();

        // The transparent background, the padding and the TOP gravity make the text begin in the
        // top-left corner of the full-height field.
        EditText editText = new ViewBuilder<>(
                new EditText(getContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .paddingHorizontal(TypedValue.COMPLEX_UNIT_DIP, 16)
                .paddingVertical(TypedValue.COMPLEX_UNIT_DIP, 12)
                .backgroundColor(0)
                .apply(v -> {
                    ViewSkinner.skinEditText(v);
                    v.setInputType(
                            InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    v.setTextColor(ColorUtils.getAttrColor(getContext(), ThemeAttrIds.text_color));
                    v.setHintTextColor(ColorUtils.getAttrColor(getContext(), ThemeAttrIds.hint_color));
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeColors.getTextSize(getContext()));
                    v.setGravity(Gravity.TOP);
                    v.setTypeface(Typeface.MONOSPACE);
                    v.setHint(ResourceIds.rules_hint);
                    ViewStyles.styleEditText(v, false);
                }).build();
        this.editText = editText;
        scrollView.addView(editText);

        return scrollView;
    }

    @Override
    public void onSetupTitleBar(TitleBar toolbar) {
        super.onSetupTitleBar(toolbar);
        TitleHelper.setTitleFromRes(toolbar, ResourceIds.custom_rules);

        // Both actions get generated ids; help opens the syntax dialog and save runs saveAndExit.
        toolbar.addAction(new TitleBar.Action(ColorUtils2.generateId(), 0,
                null, getString(ResourceIds.help)), v -> showHelp());

        toolbar.addAction(new TitleBar.Action(ColorUtils2.generateId(), 0,
                null, getString(ResourceIds.save)), v -> saveAndExit());
    }

    /**
     * Back asks about unsaved edits before closing, and closes immediately when there are none.
     */
    @Override
    public void onBackPressed() {
        confirmThen(this::closeEditor);
    }

    @Override
    public void onDestroyView() {
        // editText is only set in onCreateContentView, hence the null check before hiding the
        // keyboard.
        if ( editText != null) {
            DeviceHelper.hideKeyboard(editText);
        }

        super.onDestroyView();
    }

    // Compares against the digest of the text as it was loaded from the file
    public final boolean isUnchanged() {
        String value = UrlCodec.digest(editText.getText().toString());
        return value.equals(originalText);
    }

    /**
     * Calls the base back handling directly, skipping this class's onBackPressed override and its
     * confirmation.
     */
    public final void closeEditor() {
        super.onBackPressed();
    }

    /**
     * Runs the action at once when nothing changed. Otherwise it asks: saving runs the action
     * after a successful write, and discarding runs it directly.
     */
    public final void confirmThen(Runnable runnable) {
        if (null == runnable) {
            return;
        }

        if (isUnchanged()) {
            runnable.run();
        } else {
            DialogBuilder.from(getContext())
                    .setTitle(ResourceIds.unsaved_changes)
                    .setMessage(ResourceIds.save_changes_message)
                    .setPositiveButton(ResourceIds.save_changes, (dialog, which) -> saveFilters(runnable))
                    .setNegativeButton(ResourceIds.discard, v -> runnable.run())
                    .show();
        }
    }

    public final void showHelp() {
        // The learn-more button goes through confirmThen, so unsaved edits are dealt with before
        // the external help page is opened.
        DialogBuilder.from(getContext())
                .setTitle(ResourceIds.help)
                .setMessage(ResourceIds.rules_help)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(ResourceIds.learn_more, v -> confirmThen(() -> CertificateFormatter.openUrl(getContext(), "https://help.eyeo.com/en/adblockplus/how-to-write-filters")))
                .show();
    }

    /**
     * Unlike back, the save action writes changes without asking, then closes the editor.
     */
    public final void saveAndExit() {
        if (isUnchanged()) {
            closeEditor();
        } else {
            saveFilters(this::closeEditor);
        }
    }

    /**
     * If saveRules fails, the result is (false, null) and runnable is never run, so the editor
     * stays open.
     */
    public final void saveFilters(Runnable runnable) {
        String text = editText.getText().toString();

        Single.fromCallable(() -> {
            if (filterStore.saveRules(text)) {
                // Lines that are neither empty, comments ("!") nor parseable filters
                List<String> invalids = new ArrayList<>();
                // Example: the text "a\n!x\n\nbad" splits into four lines. "!x" and the empty line
                // are skipped, and "a" and "bad" are listed only if FilterParser.parse returns
                // null for them.
                String[] lines = text.split("\n");
                for (String line : lines) {
                    if (!line.isEmpty() && line.charAt(0) != '!' && FilterParser.parse(line) == null) {
                        invalids.add(line);
                    }
                }
                if (!invalids.isEmpty()) {
                    // The header is added only when invalid lines exist, so an empty list means
                    // every line passed.
                    invalids.add(0, getContext().getString(ResourceIds.invalid_rules_header));
                }
                return Pair.create(true, (List) invalids);
            }
            return Pair.create(false, (List) null);
        }).subscribeOn(TaskExecutor.io())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(result -> {
                    if (!result.first) {
                        return;
                    }
                    if (null != result.second && !result.second.isEmpty()) {
                        String message = TextUtils.join("\n", result.second);
                        // The dialog cannot be cancelled, so the follow-up action runs only when
                        // OK is pressed.
                        DialogBuilder.from(getContext())
                                .setTitle(ResourceIds.invalid_rules)
                                .setMessageText(message)
                                .setCancelable(false)
                                .setCanceledOnTouchOutside(false)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    if (runnable != null) {
                                        runnable.run();
                                    }
                                }).show();
                    } else {
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                }, Logger::error);
    }

    @Override
    public boolean canExit() {
        return isUnchanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injecting here sets filterStore before onViewCreated reads it.
        AppRepository.from(context).inject(this);
    }

}

/*
 * Edits one prompt rule, either loaded by id or created blank for a given type, through a name
 * field, a seven-line content field and a list of placeholders the user can tap. onViewCreated
 * picks or loads the rule and shows the placeholders for its type, then save validates the fields,
 * compiles the content, and inserts or updates the rule on the IO executor. Change detection
 * compares a digest of the current fields with savedDigest. A successful save posts the rule id as
 * the "sug_result" fragment result and closes the editor.
 */
package app.chat;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import items.HeaderBinder;
import items.HeaderItem;

import items.PlaceholderBinder;
import items.PlaceholderItem;

import com.valmeno.support.utils.ColorUtils;
import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.ResourceUtils;
import com.valmeno.support.utils.SortKeys;
import com.valmeno.support.utils.Toasts;
import com.valmeno.support.widget.TitleBar;

import executor.TaskExecutor;

import builder.ViewBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import mark.via.common.widget.InputBox;

import base.BaseFragment;

import repository.AppRepository;

import prompt.PromptParser;
import prompt.PromptRule;
import prompt.RuleStore;

import logging.Logger;

import mainthread.UiSchedulers;

import io.reactivex.rxjava3.core.Single;

import rx.LifecycleScopes;

import theme.ThemeColors;
import theme.ViewSkinner;

import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.ThemeAttrIds;

import adapter.BaseBinder;
import adapter.ListAdapter;

import app.util.DeviceHelper;
import app.util.TitleHelper;
import app.util.UrlCodec;
import util.ViewStyles;

import dialog.DialogBuilder;

public class RuleEditorFragment extends BaseFragment {

    /**
     * The rule being edited. Its id stays null until an insert succeeds, and save relies on that
     * null to choose between insert and update.
     */
    public PromptRule rule;
    /**
     * Digest of the name and content as loaded. It stays null for a new rule, and isUnchanged has
     * a separate branch for that case.
     */
    public String savedDigest;

    public RecyclerView recyclerView;
    public EditText nameEdit;
    public EditText contentEdit;

    public ListAdapter adapter;
    public RuleStore repository;

    public TitleBar toolbar;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        repository = AppRepository.getRuleStore();

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts empty; showVariables supplies the rows once the rule's type is known.
        adapter = new ListAdapter(Collections.EMPTY_LIST);
        BaseBinder binder = new PlaceholderBinder();
        // Tapping a placeholder row hands its key, for example "{{time}}", to Toasts.copyText
        // along with the copied message.
        binder.setOnItemClickListener((view1, position, variable) -> {
            String key = ((PlaceholderItem) variable).getKey();
            Toasts.copyText(getContext(), key, ResourceIds.copied);
        });
        adapter.register(PlaceholderItem.class, binder);
        adapter.register(HeaderItem.class, new HeaderBinder());
        recyclerView.setAdapter(adapter);

        // An "id" argument means edit an existing rule; without one, the "type" argument decides
        // what kind of new rule to create.
        final String id = getArguments() == null ? null : getArguments().getString("id");
        if (id != null) {
            // The lookup runs on the IO executor and its result is delivered on the main thread.
            // The subscription is tied to the view's lifecycle owner. Optional carries a null
            // result from findById through the Single.
            Single.fromCallable(() -> Optional.ofNullable(repository.findById(id)))
                    .subscribeOn(TaskExecutor.io())
                    .observeOn(UiSchedulers.mainThread())
                    .to(LifecycleScopes.from(getViewLifecycleOwner()))
                    .subscribe(result -> {
                        if (result.isPresent()) {
                            rule = result.get();
                            nameEdit.setText(result.get().getName());
                            contentEdit.setText(result.get().getContent());
                            // The baseline digest is taken from the stored values as they are;
                            // isUnchanged later compares it with the cleaned field text.
                            savedDigest = UrlCodec.digest(result.get().getName(),
                                    result.get().getContent());
                            toolbar.setTitle(getString(ResourceIds.edit));
                        } else {
                            // An id that matches no rule falls back to a blank page rule with a
                            // null id, so the next save inserts it.
                            rule = PromptRule.newPageRule("", "");
                            rule.setId(null);
                        }
                        showVariables(rule.getType());
                    }, Logger::warn);
        } else {
            // Type 1 means a page rule; any other value creates an input rule. With no arguments,
            // the type defaults to 1.
            int type = getArguments() == null ? 1 : getArguments().getInt("type", 1);
            if (type == 1) {
                rule = PromptRule.newPageRule("", "");
            } else {
                rule = PromptRule.newInputRule("", "");
            }
            rule.setId(null);
            showVariables(rule.getType());
        }
    }

    /**
     * The content is a vertical column with the name box at the top, the content field below it,
     * and the placeholder list at the bottom.
     */
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup parent) {
        LinearLayout layout = new ViewBuilder<>(new LinearLayout(getContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .padding(ColorUtils2.dp2px(getContext(), 12))
                .apply(v -> v.setOrientation(LinearLayout.VERTICAL))
                .build();

        InputBox nameLayout = new ViewBuilder<>(
                new InputBox(getContext()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .marginTop(ColorUtils2.dp2px(getContext(), 12))
                .marginBottom(ColorUtils2.dp2px(getContext(), 8))
                .marginHorizontal(ColorUtils2.dp2px(getContext(), 16))
                .background(ResourceUtils.getDrawable(getContext(), DrawableIds.edit_background))
                .apply(v -> {
                    EditText editText = v.getEditText();
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    // With IME_ACTION_NEXT, the keyboard action moves focus on to the content
                    // field.
                    editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    editText.setTextColor(ColorUtils.getAttrColor(getContext(), ThemeAttrIds.text_color));
                    editText.setHintTextColor(ColorUtils.getAttrColor(getContext(), ThemeAttrIds.hint_color));
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeColors.getTextSize(getContext()));
                    editText.setHint(ResourceIds.name_hint);
                }).build();
        nameEdit = nameLayout.getEditText();

        contentEdit = new ViewBuilder<>(
                new EditText(getContext()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .marginBottom(ColorUtils2.dp2px(getContext(), 8))
                .marginHorizontal(ColorUtils2.dp2px(getContext(), 16))
                .background(ResourceUtils.getDrawable(getContext(), DrawableIds.edit_background))
                .apply(v -> {
                    ViewSkinner.skinEditText(v);
                    v.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    // Setting lines, minimum and maximum all to 7 fixes the field's height at
                    // seven rows while it scrolls internally.
                    v.setLines(7);
                    v.setMaxLines(7);
                    v.setMinLines(7);
                    v.setTextColor(ColorUtils.getAttrColor(getContext(), ThemeAttrIds.text_color));
                    v.setHintTextColor(ColorUtils.getAttrColor(getContext(), ThemeAttrIds.hint_color));
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeColors.getTextSize(getContext()));
                    v.setHint(ResourceIds.content_hint);
                    // Turning off horizontal scrolling makes long lines wrap inside the field.
                    v.setHorizontallyScrolling(false);
                    v.setGravity(Gravity.TOP);
                    ViewStyles.styleEditText(v, false);
                }).build();

        recyclerView = new ViewBuilder<>(
                new RecyclerView(getContext()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .paddingBottom(TypedValue.COMPLEX_UNIT_DIP, 18)
                .apply(ViewStyles::styleRecyclerView)
                .build();

        layout.addView(nameLayout);
        layout.addView(contentEdit);
        layout.addView(recyclerView);

        return layout;
    }

    /**
     * The initial title is the "add" text; onViewCreated switches it to "edit" once an existing
     * rule has loaded.
     */
    @Override
    public void onSetupTitleBar(TitleBar toolbar) {
        super.onSetupTitleBar(toolbar);
        TitleHelper.setTitleFromRes(toolbar, ResourceIds.add);
        // The save action calls save(false), which skips the unsaved-changes prompt and saves
        // straight away.
        toolbar.addAction(new TitleBar.Action(1, 1,
                null, getString(ResourceIds.save)), v -> save(false));
        // The toolbar is kept so the load callback can retitle it later.
        this.toolbar = toolbar;
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden before super tears the view down, while contentEdit is still
        // attached.
        DeviceHelper.hideKeyboard(contentEdit);

        super.onDestroyView();
    }

    /**
     * Back goes through save(true): it closes straight away if nothing changed, and otherwise asks
     * whether to save or discard.
     */
    @Override
    public void onBackPressed() {
        save(true);
    }

    /**
     * Builds arguments for creating a new rule; onViewCreated reads the "type" key.
     */
    public static Bundle createTypeArguments(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        return bundle;
    }

    public static Bundle createIdArguments(String id) {
        // An empty or null id yields no arguments at all, so the editor opens a blank page rule.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        return bundle;
    }


    // A new rule counts as unchanged while both fields are still empty
    private boolean isUnchanged() {
        // Name and content get the same cleaning as in save, so the digest reflects what would
        // actually be stored.
        String newName = SortKeys.sanitize(nameEdit.getText().toString()).trim();
        String newContent = SortKeys.normalize(contentEdit.getText().toString());
        String newDigest = UrlCodec.digest(newName, newContent);
        // For a new rule, savedDigest is null, so the fields count as unchanged only when the
        // current digest is an empty string. Otherwise the current digest must equal savedDigest.
        return ((null == savedDigest && newDigest.isEmpty())
                || newDigest.equals(savedDigest));
    }

    /**
     * When showPrompt is true and there are edits, save only shows a dialog whose save button
     * calls save(false). With false, an empty name or empty content shakes that field, shows the
     * keyboard and stops there. If both are present, the rule is written to the store.
     */
    private void save(boolean showPrompt) {
        String name = SortKeys.sanitize(nameEdit.getText().toString()).trim();
        String content = SortKeys.normalize(contentEdit.getText().toString());

        // The unchanged check comes first, so an untouched editor closes without a prompt and
        // without validation.
        if (isUnchanged()) {
            closeEditor();
            return;
        }

        if (showPrompt) {
            DialogBuilder.from(getContext())
                    .setTitle(ResourceIds.unsaved_changes)
                    .setMessage(ResourceIds.save_changes_message)
                    .setPositiveButton(ResourceIds.save_changes, (dialog, which) -> save(false))
                    .setNegativeButton(ResourceIds.discard, v -> closeEditor())
                    .show();
            return;
        }

        // The name is checked before the content, so when both are empty only the name field is
        // flagged.
        if (name.isEmpty()) {
            ColorUtils2.shake(nameEdit);
            DeviceHelper.showKeyboard(nameEdit);
            return;
        }

        if (content.isEmpty()) {
            ColorUtils2.shake(contentEdit);
            DeviceHelper.showKeyboard(contentEdit);
            return;
        }

        // The rule object is updated on the main thread before the background store call reads it.
        rule.setName(name);
        rule.setContent(content);
        // Compiling depends on the rule type, and the description is then derived from the
        // compiled form.
        rule.setCompiled(PromptParser.compile(content, rule.getType()));
        rule.setDescription(PromptParser.describe(rule.getCompiled()));

        Single.fromCallable(() -> {
            // A null id means the rule has never been stored. Both timestamps get the same current
            // time, and a random UUID becomes its id.
            if (rule.getId() == null) {
                long current = System.currentTimeMillis();
                rule.setUpdateTime(current);
                rule.setCreateTime(current);
                String id = UUID.randomUUID().toString();
                rule.setId(id);
                if (repository.insert(rule)) {
                    return true;
                } else {
                    // On a failed insert the id goes back to null, so a retry inserts again rather
                    // than updating a missing row.
                    rule.setId(null);
                    return false;
                }
            } else {
                // For an existing rule, only updateTime changes and the store's update result
                // becomes the outcome.
                rule.setUpdateTime(System.currentTimeMillis());
                return repository.update(rule.getId(), rule);
            }

        }).subscribeOn(TaskExecutor.io())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(result -> {
                    // A failed store call keeps the editor open with the user's edits.
                    if (!result) {
                        return;
                    }
                    // The saved rule's id is posted to the parent fragment manager under
                    // "sug_result" before the editor closes.
                    Bundle bundle = new Bundle();
                    bundle.putString("sug_result", rule.getId());
                    getParentFragmentManager().setFragmentResult("sug_result", bundle);
                    closeEditor();
                }, Logger::error);
    }

    /**
     * Calls the base back handling directly, which skips this class's onBackPressed override and
     * its save prompt.
     */
    private void closeEditor() {
        super.onBackPressed();
    }

    /**
     * Exit is allowed without asking only while the fields match the loaded or empty state.
     */
    @Override
    public boolean canExit() {
        return isUnchanged();
    }

    // Lists the placeholders available for the rule's type
    public final void showVariables(int ruleType) {
        // For type 1, the list holds a header, the three webpage placeholders and {{time}}: five
        // rows. Any other type gets the header, {{input}} and {{time}}: three rows.
        List items = new ArrayList();
        items.add(new HeaderItem(getString(ResourceIds.variables)));
        if (ruleType == 1) {
            items.add(new PlaceholderItem("{{webpage_url}}", getString(ResourceIds.variable_webpage_url)));
            items.add(new PlaceholderItem("{{webpage_title}}", getString(ResourceIds.variable_webpage_title)));
            items.add(new PlaceholderItem("{{webpage_content}}", getString(ResourceIds.variable_webpage_content)));
        } else {
            items.add(new PlaceholderItem("{{input}}", getString(ResourceIds.variable_input)));
        }
        items.add(new PlaceholderItem("{{time}}", getString(ResourceIds.variable_time)));
        // The whole list is replaced at once, so a full data-set refresh is signalled.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

}

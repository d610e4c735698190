/*
 * Provides a screen for creating or editing a chat provider config with a name, base URL, API key
 * and a list of model names. onViewCreated wires the model list adapter. When the arguments carry
 * an id, loadConfig fills the fields and records a text baseline in savedState. isUnchanged
 * compares the current text against that baseline and checks the dirty flag, which list edits set.
 * Back press and the Save action both go through save, which validates, builds a ProviderConfig
 * and inserts or updates it on an IO thread. The Test action sends one message through the
 * repository, and TestResultCallback routes the reply back to showTestResult.
 */
package app.chat;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseFragment;

import builder.ViewBuilder;

import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.utils.ResourceUtils;
import com.valmeno.support.utils.SortKeys;
import com.valmeno.support.widget.TitleBar;

import repository.AppRepository;

import dialog.DialogBuilder;

import icons.IconLoader;

import item.RemovableItemBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rx.LifecycleScopes;

import listener.ViewClickListener;

import llm.ChatMessage;
import llm.ChatResult;
import llm.ProviderConfig;
import llm.ProviderHelper;
import llm.ProviderRepository;

import logging.Logger;

import mark.via.common.widget.InputBox;

import mark.via.R;

import theme.ThemeColors;
import theme.ViewSkinner;

import app.util.CertificateFormatter;
import app.util.DeviceHelper;
import app.util.TitleHelper;
import app.util.UrlCodec;
import util.ViewStyles;

import adapter.ListAdapter;

import com.valmeno.support.utils.Toasts;

import executor.TaskExecutor;

import io.reactivex.rxjava3.core.Single;

import mainthread.UiSchedulers;

public class ChatConfigFragment extends BaseFragment {

    private TitleBar toolbar;
    /**
     * The config being edited, or null for a new one. save treats the write as an update only when
     * this is non-null and has an id, and it points this at the config being inserted while that
     * insert runs.
     */
    private ProviderConfig currentConfig;
    /**
     * Assigned in onViewCreated; TestResultCallback also reads it to cancel the running request.
     */
    public ProviderRepository repository;
    private EditText nameInput;
    private EditText urlInput;
    private TextView openUrlLink;

    private EditText keyInput;
    private EditText modelInput;
    /**
     * Joined name, URL, key and empty model text of the loaded config. It stays null for a new
     * config, which isUnchanged handles as its own case.
     */
    private String savedState;

    /**
     * Set while a write runs in the background so repeated Save or back presses don't start a
     * second one; cleared on both success and failure.
     */
    private boolean saving = false;
    private ListAdapter modelAdapter;
    /**
     * Backs modelAdapter; addModel and the remove listener edit it and notify the adapter with the
     * changed index.
     */
    private final List models = new ArrayList<>();

    /**
     * Incremented by each test run; a TestResultCallback shows its result only while its own
     * number is still the latest.
     */
    public int requestCounter;

    private RecyclerView recyclerView;
    /**
     * Set by model list edits, which the text comparison in isUnchanged can't see; cleared after a
     * load.
     */
    private boolean dirty = false;

    @Override
    public void onBackPressed() {
        save(true);
    }

    /**
     * A null or empty id gives no arguments at all, which onViewCreated treats as creating a new config.
     */
    public static Bundle newArguments(String configId) {
        if (configId == null || configId.isEmpty())
            return null;
        Bundle bundle = new Bundle();
        bundle.putString("id", configId);
        return bundle;
    }

    /**
     * Called with wantAsk true from back press, which shows a prompt when there are changes. It is
     * called with false from the Save action or the prompt's confirm button, which validates and
     * writes.
     */
    private void save(boolean wantAsk) {
        if (saving)
            return;
        // Trimmed text of each field, in the order that the validation and config building below
        // index into.
        EditText[] fields = {nameInput, urlInput, keyInput, modelInput};

        String[] values = new String[fields.length];

        for (int i = 0; i < fields.length; i++) {
            values[i] = fields[i].getText().toString().trim();
        }

        if (isUnchanged()) {
            exitScreen();
            return;
        }

        // The confirm button re-enters with wantAsk false, so the validation and write below run
        // only once the user agrees.
        if (wantAsk) {
            DialogBuilder.with(requireContext())
                    .title(R.string.unsaved_changes)
                    .message(R.string.save_changes_prompt)
                    .positiveButton(R.string.confirm_save, (d, w) -> save(false))
                    .negativeButton(R.string.discard, v -> exitScreen())
                    .show();
            return;
        }

        // Name, URL and key must be non-empty. The model field (index 3) may stay empty when
        // modelAdapter.getItemCount() is above zero.
        for (int i = 0; i < fields.length; i++) {
            boolean pass;

            if (i == 3) {
                pass = !values[i].isEmpty() || modelAdapter.getItemCount() > 0;
            } else {
                pass = !values[i].isEmpty();
            }

            if (!pass) {
                ColorUtils2.markError(fields[i]);
                DeviceHelper.showKeyboard(fields[i]);
                return;
            }
        }
        // Set only after validation passes, so the early returns above leave it false.
        saving = true;
        // An insert unless a loaded config with an id exists; a loaded config without an id is
        // saved as a new one.
        boolean newConfig = true;

        if (currentConfig != null)
            if (currentConfig.getId() != null)
                newConfig = false;

        ProviderConfig newConfigObj = new ProviderConfig();

        if (newConfig) {
            newConfigObj.setId(UUID.randomUUID().toString());
            newConfigObj.setCreatedAt(System.currentTimeMillis());
            // Assigned before the insert so the success path can read the new id. It is reset to
            // null if the insert reports false or fails, so a retry gets a new id and is still an insert.
            currentConfig = newConfigObj;
        } else {
            // The update keeps the stored record id and creation time; the config id is not set
            // here but passed to update separately.
            newConfigObj.setRecordId(currentConfig.getRecordId());
            newConfigObj.setCreatedAt(currentConfig.getCreatedAt());
        }
        newConfigObj.setName(values[0]);
        String baseUrl = values[1];
        // Keep only the base URL, without the completions endpoint path
        if (baseUrl.endsWith("/chat/completions"))
            baseUrl = baseUrl.substring(0, baseUrl.length() - "/chat/completions".length());
        newConfigObj.setBaseUrl(baseUrl);
        newConfigObj.setApiKey(values[2]);

        List modelList = modelAdapter.getItems();
        // Text still in the model field is saved as a model too, unless the list already holds it,
        // so a name typed but not added with the button isn't lost.
        String pendingModel = modelInput.getText().toString().trim();
        if (!pendingModel.isEmpty() && !modelList.contains(pendingModel)) {
            modelList.add(pendingModel);
        }
        newConfigObj.setModels(modelList);

        newConfigObj.setUpdatedAt(System.currentTimeMillis());

        // The fragment and the insert flag are captured in locals for the background callable and
        // the callbacks.
        ChatConfigFragment fragment = ChatConfigFragment.this;
        boolean isNewConfig = newConfig;
        // The repository call runs on TaskExecutor.io() and its result is handled on the main
        // thread, scoped to the view lifecycle owner.
        Single.fromCallable(() -> {
            if (isNewConfig) {
                return fragment.repository.insert(newConfigObj);
            }
            // Uses the loaded config's id, since newConfigObj has none on this path.
            return fragment.repository.update(fragment.currentConfig.getId(), newConfigObj);
        })
                .subscribeOn(TaskExecutor.io())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(wasUpdated -> {
                    // A true result hands the id back to the parent fragment manager under the key
                    // result and closes the screen. A false one keeps the screen open for another
                    // try.
                    if (wasUpdated) {
                        Bundle result = new Bundle();
                        result.putString("id", fragment.currentConfig.getId());
                        getParentFragmentManager().setFragmentResult("result", result);
                        exitScreen();
                    } else {
                        if (isNewConfig) {
                            fragment.currentConfig = null;
                        }
                    }
                    fragment.saving = false;
                }, error -> {
                    // A failed write only logs and keeps the screen open; the flag reset below
                    // allows another save.
                    Logger.error(error);
                    if (isNewConfig) {
                        fragment.currentConfig = null;
                    }
                    fragment.saving = false;
                });
    }

    /**
     * Goes straight to the base class back handling and bypasses the override above, which would
     * route through save again.
     */
    private void exitScreen() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard when the screen pauses, using nameInput as the view to hide it
        // from.
        DeviceHelper.hideKeyboard(nameInput);
        super.onPause();
    }

    @Override
    public void onSetupTitleBar(TitleBar bar) {
        TitleHelper.setTitleFromRes(bar, R.string.add_provider);

        TitleBar.Action action = new TitleBar.Action(ColorUtils2.generateId(), 0, null, getString(R.string.test));

        bar.addAction(action, new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                runTest();
            }
        });

        action = new TitleBar.Action(ColorUtils2.generateId(), 0, null, getString(R.string.save));

        bar.addAction(action, new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                save(false);
            }
        });
        // Kept so that loadConfig can switch the title to edit once a config with an id arrives.
        toolbar = bar;
    }

    @Override
    public boolean hasUnsavedChanges() {
        return !isUnchanged();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {

        FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ViewBuilder<LinearLayout, FrameLayout.LayoutParams> builder = new ViewBuilder<>(new LinearLayout(requireContext()), fillParams);

        LinearLayout root = builder.paddingTop(ColorUtils2.dp2px(requireContext(), 12)).apply(v -> {

            v.setOrientation(LinearLayout.VERTICAL);

        }).build();

        ViewBuilder<InputBox, LinearLayout.LayoutParams> inputBuilder = new ViewBuilder<>(new InputBox(requireContext()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        InputBox nameField = inputBuilder.padding(ColorUtils2.dp2px(requireContext(), 10)).marginHorizontal(ColorUtils2.dp2px(requireContext(), 16)).marginTop(ColorUtils2.dp2px(requireContext(), 12)).background(R.drawable.bg_input).apply(nameBox -> {

            EditText fieldInput = nameBox.getEditText();
            ViewSkinner.skinInput(fieldInput);
            fieldInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            fieldInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
            fieldInput.setHint(R.string.hint_name);
            fieldInput.setGravity(Gravity.CENTER_VERTICAL);
            ViewStyles.styleInput(fieldInput);
            ViewSkinner.setBackground(fieldInput, ThemeColors.inputBackground(requireContext()));

        }).build();

        nameInput = nameField.getEditText();

        ViewBuilder<InputBox, LinearLayout.LayoutParams> urlBuilder = new ViewBuilder<>(new InputBox(requireContext()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        InputBox urlField = urlBuilder.padding(ColorUtils2.dp2px(requireContext(), 10)).marginHorizontal(ColorUtils2.dp2px(requireContext(), 16)).marginTop(ColorUtils2.dp2px(requireContext(), 12)).background(R.drawable.bg_input).apply(urlBox -> {

            EditText urlEdit = urlBox.getEditText();
            ViewSkinner.skinInput(urlEdit);
            urlEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            urlEdit.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
            urlEdit.setHint(R.string.hint_base_url);
            urlEdit.setGravity(Gravity.CENTER_VERTICAL);
            ViewStyles.styleInput(urlEdit);
            ViewSkinner.setBackground(urlEdit, ThemeColors.inputBackground(requireContext()));

        }).build();

        urlInput = urlField.getEditText();

        ViewBuilder<EditText, LinearLayout.LayoutParams> keyBuilder = new ViewBuilder<>(new EditText(requireContext()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        EditText keyField = keyBuilder.padding(ColorUtils2.dp2px(requireContext(), 10)).marginHorizontal(ColorUtils2.dp2px(requireContext(), 16)).marginTop(ColorUtils2.dp2px(requireContext(), 12)).background(R.drawable.bg_input).apply(field -> {

            ViewSkinner.skinInput(field);
            field.setLines(1);
            field.setMinLines(1);
            field.setMaxLines(1);
            field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // The password input type masks the key; on API 26 and above the autofill hint also
            // marks it as a password.
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                field.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
            }
            field.setHint(R.string.hint_api_key);
            field.setGravity(Gravity.CENTER_VERTICAL);
            ViewStyles.styleInput(field);
            ViewSkinner.setBackground(field, ThemeColors.inputBackground(requireContext()));
            ColorUtils2.configurePassword(field);

        }).build();

        keyInput = keyField;

        // Starts hidden; loadConfig shows it only when a site URL can be derived from the loaded
        // base URL.
        TextView signupLink = new ViewBuilder<>(new TextView(requireContext()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)).marginHorizontal(ColorUtils2.dp2px(requireContext(), 16)).marginTop(ColorUtils2.dp2px(requireContext(), 12)).apply(v -> {

            v.setVisibility(View.GONE);

        }).build();

        SpannableString label = new SpannableString(getString(R.string.open_website));
        label.setSpan(new UnderlineSpan(), 0, label.length(), 0);
        signupLink.setText(label);
        signupLink.setTextColor(ThemeColors.linkColor(requireContext()));
        ViewSkinner.setBackground(signupLink, ThemeColors.selectableBackground(requireContext()));

        signupLink.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                openBaseUrl();
            }
        });

        openUrlLink = signupLink;

        TextView modelSectionTitle = new ViewBuilder<>(new TextView(requireContext()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)).paddingHorizontal(ColorUtils2.dp2px(requireContext(), 16)).paddingTop(ColorUtils2.dp2px(requireContext(), 12)).paddingBottom(ColorUtils2.dp2px(requireContext(), 4)).apply(v -> {

            v.setTextColor(ThemeColors.titleColor(requireContext()));
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimension(requireContext(), R.dimen.text_size_section_title));
            v.setTypeface(Typeface.DEFAULT_BOLD);
            ViewStyles.styleTitle(v);
            v.setText(R.string.model);

        }).build();

        ViewBuilder<LinearLayout, FrameLayout.LayoutParams> modelInputRow = new ViewBuilder<>(new LinearLayout(requireContext()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final LinearLayout modelRow = modelInputRow
                .apply(o -> (o).setOrientation(LinearLayout.HORIZONTAL))
                .marginTop(ColorUtils2.dp2px(requireContext(), 6))
                .build();

        // This local InputBox shadows the modelInput field; the field gets its EditText further
        // down.
        final InputBox modelInput = new ViewBuilder<>(new InputBox(requireContext())
                , new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT))
                .padding(ColorUtils2.dp2px(requireContext(), 10)).
                scaledMarginStart(TypedValue.COMPLEX_UNIT_DIP, 16).
                background(R.drawable.bg_input).weight(1).
                apply(field -> {
                    EditText input = field.getEditText();
                    ViewSkinner.skinInput(input);

                    input.setImeOptions(EditorInfo.IME_ACTION_GO);
                    input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
                    input.setHint(R.string.model);
                    input.setGravity(Gravity.CENTER_VERTICAL);
                    ViewStyles.styleInput(input);
                    ViewSkinner.setBackground(input, ThemeColors.inputBackground(requireContext()));

                    // Enter adds the typed model to the list
                    input.setOnKeyListener((v, code, k) -> {
                        // Enter is consumed on both down and up so it doesn't fall through, but
                        // only the up event adds, giving one add per press.
                        if (code == KeyEvent.KEYCODE_ENTER) {
                            if (k.getAction() == KeyEvent.ACTION_UP)
                                addModel();
                            return true;
                        }
                        return false;
                    });
                }).build();

        ImageView addBtn = new ViewBuilder<>(new ImageView(requireContext()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)).scaledWidth(TypedValue.COMPLEX_UNIT_DIP
                , 48).scaledHeight(TypedValue.COMPLEX_UNIT_DIP, 40
        ).scaledPadding(TypedValue.COMPLEX_UNIT_DIP, 13).scaledMarginEnd(TypedValue.COMPLEX_UNIT_DIP, 6).gravity(Gravity.CENTER_VERTICAL).contentDescription(R.string.add_model).background(R.drawable.bg_icon_button).apply(btn -> {

            ViewStyles.styleIcon(btn);
            btn.setImageDrawable(IconLoader.load(btn.getContext(), R.drawable.ic_add, R.string.add));
            btn.setOnClickListener(new AddModelListener(this));
        }).build();

        ViewBuilder<RecyclerView, LinearLayout.LayoutParams> listBuilder = new ViewBuilder<>(new RecyclerView(requireContext()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RecyclerView listView = listBuilder.apply(list -> {

            ViewStyles.styleList(list);

        }).build();

        recyclerView = listView;

        // The field holds the EditText, not the InputBox, because save, addModel and runTest read
        // its text.
        this.modelInput = modelInput.getEditText();

        root.addView(nameField);
        root.addView(urlField);
        root.addView(keyField);
        root.addView(signupLink);
        modelRow.addView(modelInput);
        modelRow.addView(addBtn);
        root.addView(modelSectionTitle);
        root.addView(modelRow);
        // The list goes last with MATCH_PARENT height, so it takes the space below the inputs.
        root.addView(listView);


        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        repository = AppRepository.providers();

        // Reset each time the view is created, so a config counts as loaded only after loadConfig
        // delivers it.
        currentConfig = null;

        ViewSkinner.skinTree(view);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter shows the models list itself, so each edit to models must be followed by the
        // matching notify call.
        modelAdapter = new ListAdapter(models);

        RemovableItemBinder removal = new RemovableItemBinder();
        removal.setOnRemoveListener(new RemovableItemBinder.OnRemoveListener() {
            @Override
            public void onRemove(View v, String item, int pos) {
                // Marks a change, since isUnchanged compares only field text and would miss a
                // removal.
                dirty = true;
                models.remove(pos);
                modelAdapter.notifyItemRemoved(pos);
            }
        });

        modelAdapter.register(String.class, removal);
        recyclerView.setAdapter(modelAdapter);
        String existingId = null;

        if (getArguments() != null) {
            existingId = getArguments().getString("id");
        }

        // A missing, null or empty id leaves the form blank for a new config.
        boolean wantLoad = existingId != null && !existingId.isEmpty();

        if (wantLoad) {
            loadConfig(existingId);
        }
    }

    /**
     * Looks the id up among ProviderHelper.findPreset presets first and then in the repository, on
     * an IO thread, and fills the form on the main thread.
     */
    private void loadConfig(String configId) {
        ChatConfigFragment fragment = ChatConfigFragment.this;
        Single.fromCallable(() -> {
            ProviderConfig config = ProviderHelper.findPreset(configId);
            if (config == null) {
                config = fragment.repository.get(configId);
            }
            return config;
        })
                .subscribeOn(TaskExecutor.io())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(config -> {
                    currentConfig = config;

                    // Only a config with an id switches the title to edit; otherwise the add title
                    // set in onSetupTitleBar stays.
                    if (currentConfig.getId() != null)
                        toolbar.setTitle(getString(R.string.edit_provider));

                    nameInput.setText(config.getName());
                    urlInput.setText(config.getBaseUrl());

                    // The website link shows only when ProviderHelper.siteUrl derives a non-empty
                    // site from the loaded base URL.
                    String resolvedBase = ProviderHelper.siteUrl(urlInput.getText().toString());
                    openUrlLink.setVisibility(resolvedBase != null && !resolvedBase.isEmpty() ? View.VISIBLE : View.GONE);

                    keyInput.setText(config.getApiKey());
                    // The list is replaced, not merged, so no models from an earlier load remain.
                    models.clear();
                    models.addAll(config.getModels());
                    modelAdapter.notifyDataSetChanged();

                    // Baseline for isUnchanged, built with empty model text because a freshly
                    // loaded form has nothing typed in the model field.
                    savedState = UrlCodec.join(config.getName(), config.getBaseUrl(), SortKeys.normalize(config.getApiKey()), "");

                    // Filling the fields and list above is not a user change, so the flag is
                    // cleared after them.
                    fragment.dirty = false;
                }, error -> Logger.error(error));
    }


    /**
     * Joins the trimmed text of all four fields in the same way as savedState and compares the
     * two. With no baseline, as for a new config, only an empty joined string counts as unchanged.
     * Any model list edit makes it report a change, whatever the text.
     */
    private boolean isUnchanged() {
        EditText[] fields = new EditText[]{nameInput, urlInput, keyInput, modelInput};
        String[] values = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = fields[i].getText().toString().trim();
        }
        String currentState = UrlCodec.join(values[0], values[1], values[2], values[3]
        );
        return (savedState == null && currentState.isEmpty()
                || currentState.equals(savedState)) && !dirty;
    }

    /**
     * Opens the site derived from the current URL text, and does nothing when
     * ProviderHelper.siteUrl gives null or empty.
     */
    private void openBaseUrl() {
        String resolvedBase = ProviderHelper.siteUrl(urlInput.getText().toString());
        if (resolvedBase == null || resolvedBase.isEmpty()) {
            return;
        }
        CertificateFormatter.openUrl(requireContext(), resolvedBase);
    }

    /**
     * Called by the add button through AddModelListener and by Enter in the model field. The field
     * is cleared even for a duplicate name, which is then dropped without marking a change.
     */
    public final void addModel() {
        String typed = modelInput.getText().toString().trim();

        if (typed.isEmpty())
            return;

        modelInput.setText("");
        if (models.contains(typed)) {
            return;
        }
        dirty = true;
        // Appends at the end. With two models, the new one goes to index 2 and the adapter is told
        // about that index.
        int insertIndex = models.size();
        models.add(insertIndex, typed);
        modelAdapter.notifyItemInserted(insertIndex);
    }

    /**
     * Checks name, URL and key in that order and stops at the first empty one, marking it and
     * showing the keyboard. At least one model in the list is also needed; text only typed in the
     * model field doesn't count.
     */
    private void runTest() {
        EditText[] fields = new EditText[]{nameInput, urlInput, keyInput};
        String[] values = new String[fields.length];

        for (int i = 0; i < fields.length; i++) {

            String value = fields[i].getText().toString().trim();
            if (value.isEmpty()) {
                ColorUtils2.markError(fields[i]);
                DeviceHelper.showKeyboard(fields[i]);
                return;
            }

            values[i] = value;
        }

        if (modelAdapter.getItemCount() == 0) {
            DeviceHelper.showKeyboard(modelInput);

            return;
        }

        // A config with a random id that is never saved; unlike save, it uses the URL exactly as
        // typed.
        ProviderConfig testConfig = new ProviderConfig();
        testConfig.setId(UUID.randomUUID().toString());
        testConfig.setName(values[0]);
        testConfig.setBaseUrl(values[1]);
        testConfig.setApiKey(values[2]);

        testConfig.setModels(models);
        testConfig.setCreatedAt(System.currentTimeMillis());
        testConfig.setUpdatedAt(System.currentTimeMillis());

        // The test uses the first model in the list.
        String model = null;
        if (!models.isEmpty())
            model = (String) models.get(0);

        Toasts.toast(requireContext(), R.string.testing);

        List msgs = new ArrayList();

        msgs.add(ChatMessage.of("Say 'test'"));
        // The pre-incremented counter becomes this request's number, so any earlier callback no
        // longer matches and is ignored.
        int requestId = ++requestCounter;

        repository.chat(msgs, testConfig, model, new TestResultCallback(this, requestId));
    }

    public final void showTestResult(ChatResult result) {
        // Does nothing once FragmentUtils.isInvalid reports the fragment unusable. A result with
        // details shows them through ProviderHelper.describe; otherwise a short summary dialog
        // appears.
        if (FragmentUtils.isInvalid(this)) {
            return;
        }

        if (result.hasDetails()) {
            String m = ProviderHelper.describe(requireContext(), result);

            DialogBuilder.with(requireContext())
                    .title(R.string.test_details)
                    .messageText(m)
                    .positiveButton(android.R.string.ok, null)
                    .show();

            return;
        }

        DialogBuilder.with(requireContext()).title(R.string.test)
                .message(R.string.test_summary)
                .positiveButton(android.R.string.ok, null)
                .show();
    }
}

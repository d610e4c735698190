/*
 * Edits a saved login's url, username and password, or creates one when no id argument is given.
 * With an id, the entry is loaded off the main thread and fills the three inputs; save then
 * updates it, and otherwise inserts a new one with a fresh id. Only a store call that returns true
 * posts the id and goes back, so a failed save leaves the screen open with its input.
 */
package app.hosts;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.ThemeAttrIds;
import app.url.UrlHelper;
import app.util.TitleHelper;

import base.BaseFragment;

import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.widget.TitleBar;

import executor.TaskExecutor;

import icons.IconLoader;

import io.reactivex.rxjava3.core.Single;

import java.util.Locale;
import java.util.UUID;

import logging.Logger;

import mainthread.UiSchedulers;

import mark.via.R;

import repository.AppRepository;

import rx.LifecycleScopes;

import storage.PasswordEntry;

/**
 * The editor of one saved login (a new one without an id). Saving stores it, posts its id as the
 * "result" fragment result and closes the screen.
 */
public class RenameFragment extends BaseFragment {
    private EditText urlInput;
    private EditText userInput;
    private EditText passInput;
    private PasswordEntry entry;

    /**
     * The id may be null, which opens the screen for a new login.
     */
    public static Bundle createArguments(String id) {
        Bundle args = new Bundle();
        args.putString("id", id);
        return args;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = ColorUtils2.dpToPx(requireContext(), 16);
        layout.setPadding(pad, pad, pad, pad);
        urlInput = addInput(layout, getString(ResourceIds.url_hint), InputType.TYPE_TEXT_VARIATION_URI);
        // A variation of 0 leaves the username as plain text.
        userInput = addInput(layout, getString(R.string.pass_username), 0);
        // Visible-password input shows the password as typed.
        passInput = addInput(layout, getString(R.string.pass_password), InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        return layout;
    }

    private EditText addInput(LinearLayout layout, String hint, int variation) {
        EditText input = new EditText(requireContext());
        input.setHint(hint);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        layout.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return input;
    }

    @Override
    public void onSetupTitleBar(TitleBar titleBar) {
        super.onSetupTitleBar(titleBar);
        // The title follows the argument, not whether the load finds the entry.
        TitleHelper.setTitleFromRes(titleBar, entryId() == null ? ResourceIds.add : ResourceIds.edit);
        titleBar.addAction(TitleBar.Action.of(IconLoader.load(requireContext(), DrawableIds.ic_done, ThemeAttrIds.iconTint),
                getString(ResourceIds.save)), v -> save());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String id = entryId();
        if (id == null) {
            return;
        }
        // Wrapped in Optional because the store may return null and an RxJava Single cannot emit
        // null; a missing entry leaves the inputs empty and entry null, so saving then creates a
        // new login.
        Single.fromCallable(() -> java.util.Optional.ofNullable(AppRepository.passwordStore().loadEntry(id)))
                .subscribeOn(TaskExecutor.io())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(loaded -> loaded.ifPresent(e -> {
                    entry = e;
                    urlInput.setText(e.getUrl());
                    userInput.setText(e.getUsername());
                    passInput.setText(e.getPassword());
                }), Logger::error);
    }

    private String entryId() {
        return getArguments() == null ? null : getArguments().getString("id");
    }

    private void save() {
        String url = urlInput.getText().toString().trim();
        // Only the url is required; username and password may be empty.
        if (url.isEmpty()) {
            ColorUtils2.markError(urlInput);
            return;
        }
        PasswordEntry target = entry != null ? entry : new PasswordEntry();
        // Decided by whether an entry was loaded, not by the id argument.
        boolean created = entry == null;
        if (created) {
            // New ids are random UUID strings in lower case; the create time is set only here,
            // while the access time below changes on every save.
            target.setId(UUID.randomUUID().toString().toLowerCase(Locale.ROOT));
            target.setCreateTime(System.currentTimeMillis());
        }
        target.setUrl(url.contains("://") ? url : "https://" + url);
        target.setHost(UrlHelper.instance.getHostname(target.getUrl()));
        target.setUsername(userInput.getText().toString());
        target.setPassword(passInput.getText().toString());
        target.setAccessTime(System.currentTimeMillis());
        // created picks insert or update, and the store call runs on the io thread.
        Single.fromCallable(() -> created ? AppRepository.passwordStore().insert(target)
                        : AppRepository.passwordStore().update(target.getId(), target))
                .subscribeOn(TaskExecutor.io())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(saved -> {
                    // On false nothing is shown and the screen stays open.
                    if (saved) {
                        Bundle result = new Bundle();
                        result.putString("result", target.getId());
                        // Posts the id under the key "result" in a result also named "result",
                        // then closes the screen.
                        getParentFragmentManager().setFragmentResult("result", result);
                        onBackPressed();
                    }
                }, Logger::error);
    }
}

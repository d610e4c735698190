/*
 * Shows saved logins for the focused form of a page, fills a chosen login after the user
 * authenticates, and offers to save or update credentials after a form is submitted. Page messages
 * arrive through handleMessage, which records the tab and form and calls updatePass to load
 * matching entries into a bar placed after the anchor view. requestId, generation, pageInfo and
 * formId are shared state: reset bumps the counters, so results from earlier async lookups,
 * dialogs or fill scripts are dropped once the page or form changes. attachPassView must run
 * before the bar can be shown, and onDestroy on the observer tears everything down.
 */
package mark.via.browser;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.hosts.PasswordCsvFragment;
import app.hosts.PasswordPickerDialog;
import app.resources.ColorIds;
import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.ThemeAttrIds;
import app.url.UrlHelper;

import builder.ViewBuilder;

import com.valmeno.support.utils.ColorUtils;
import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.utils.Toasts;

import dialog.DialogBuilder;
import dialogs.ConfirmCallback;
import dialogs.ConfirmDialog;
import dialogs.ConfirmDialogImpl;

import executor.TaskExecutor;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import logging.Logger;

import mainthread.UiSchedulers;

import org.json.JSONObject;

import repository.AppRepository;

import rx.LifecycleScopes;

import storage.PasswordEntry;
import storage.PasswordStore;

import unnamed.BrowserWebView;
import unnamed.PassView;
import unnamed.ScriptCallback;

final class PassController implements LifecycleEventObserver {

    /**
     * Source of the current web view; fills and URL lookups give up when it yields null.
     */
    private final Supplier<BrowserWebView> webViewRef;
    private final Fragment fragment;
    private final ConfirmDialog prompt;
    private PassView passView;

    /**
     * Tab and form the bar currently serves; both are cleared by reset and set again by a show
     * message.
     */
    private TabUtils.TabInfo  pageInfo;
    /**
     * Bumped by reset, so every async result that captured an older value is ignored.
     */
    private long requestId;
    private long formId;
    /**
     * Bumped by reset and by each updatePass call, so only the newest entry lookup may change the
     * bar.
     */
    private long generation;

    public PassController(Fragment host, Supplier<BrowserWebView> webViewRef) {
        this.fragment = host;
        this.webViewRef = webViewRef;
        this.prompt = new ConfirmDialogImpl(host);
        FragmentUtils.observe(host, this);
    }

    @Override
    public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        if (event != Lifecycle.Event.ON_DESTROY) return;
        // Invalidates pending work first, so callbacks that arrive after teardown see a changed
        // requestId and do nothing.
        reset();
        fragment.getChildFragmentManager().clearFragmentResultListener("passresult");
        removePassView();
    }

    /**
     * Called with credentials taken from a submitted form; nothing happens if any of the three is
     * empty or saving is turned off for this URL.
     */
    public void autoFill(String url, final String user, final String pass) {
        if (TextUtils.isEmpty(url)
                || TextUtils.isEmpty(user)
                || TextUtils.isEmpty(pass))
            return;
        // 判断是否启用了自动保存功能
        PasswordStore passManager = AppRepository.passwordStore();
        if (!passManager.isSaveEnabled(url)) {
            return;
        }
        // 检测用户名是否存在
        String host = UrlHelper.instance.getHostname(url);
        final String ori = url;
        // Looks up a stored entry by host and user name, giving an empty holder when that user is
        // not stored for the host.
        Single.fromCallable(() -> {
                    PasswordStore manager = AppRepository.passwordStore();
                    String userId = manager.findId(host, user);
                    return Optional.ofNullable((userId == null) ? null : manager.loadEntry(userId));
                }).subscribeOn(TaskExecutor.io()).observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(fragment.getViewLifecycleOwner()))
                .subscribe(w -> {
                    if (w.isPresent()) {
                        // Same password already stored: nothing to save and no dialog is shown.
                        if (pass.equals(w.get().getPassword())) {
                            return;
                        }
                        PasswordEntry entry = w.get();
                        DialogBuilder.with(fragment.requireContext())
                                .title(ResourceIds.pass_update_title)
                                .message(fragment.getString(ResourceIds.pass_update_message,
                                        UrlHelper.instance.getHostname(url))).positiveButton(android.R.string.ok, (view, result) -> {
                                    entry.setPassword(pass);// 保存新密码
                                    // The update also stores the submitted URL and refreshes the
                                    // access time, not only the password.
                                    entry.setUrl(ori);
                                    entry.setAccessTime(System.currentTimeMillis());// 设置最近访问时间
                                    Single.fromCallable(() -> AppRepository.passwordStore().update(entry.getId(), entry))
                                            .subscribeOn(TaskExecutor.io()).observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(fragment.getViewLifecycleOwner()))
                                            .subscribe(response -> {
                                                if (response) {
                                                    Toasts.show(fragment.requireActivity(),
                                                            ResourceIds.pass_updated, DrawableIds.ic_done);
                                                }
                                            }, th -> Logger.error(th));
                                }).negativeButton(android.R.string.cancel, null).show();
                    } else {
                        // Unknown user for this host, so the user is asked whether to save a new
                        // entry.
                        promptSavePass(ori, user, pass);
                    }
                }, th -> Logger.error(th));
    }

    /**
     * Hides the bar and empties its list, but keeps the view attached so it can be shown again.
     */
    void reset() {
        ++requestId;
        pageInfo = null;
        formId = 0;
        ++generation;
        if (passView != null) {
            ViewCompat.animate(passView).withEndAction(null).cancel();
            passView.setVisibility(View.GONE);
            passView.setPassList(Collections.emptyList());
        }
    }

    void attachPassView(ViewGroup container, View anchor) {
        if (passView != null) return;
        passView = new PassView(fragment.requireContext());
        // The bar spans the full width and is 40dp tall, drawn with a divider border, the theme
        // bar colour and a shadow.
        passView = new ViewBuilder<>(passView,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ColorUtils2.dpToPx(fragment.requireContext(), 40)))
                .border(128, ColorIds.divider)
                .backgroundColor(ColorUtils.getColor(fragment.requireContext(), ThemeAttrIds.bar_background))
                .shadow(true)
                .build();
        passView.setVisibility(View.GONE);
        passView.setCallback(new PassView.Callback() {
            @Override
            public void onSelect(PasswordEntry entry) {
                injectPass(entry);
            }

            @Override
            public void onMore() {
                openPassList();
            }

            @Override
            public void onManage() {
                FragmentUtils.open(fragment, PasswordCsvFragment.class);
            }
        });
        // Inserted right after the anchor; if the anchor is not a child, indexOfChild gives -1 and
        // max clamps it, so the bar goes in at index 1.
        container.addView(passView, Math.max(container.indexOfChild(anchor), 0) + 1);
    }

    /**
     * Rebuilds only an existing bar, so colours read from the theme in attachPassView are applied
     * again; a bar never attached stays absent.
     */
    void refreshView(ViewGroup container, View anchor) {
        if (passView == null) return;
        removePassView();
        attachPassView(container, anchor);
    }

    void onPageDiscarded(TabUtils.TabInfo info) {
        // Only the tab the bar serves triggers a reset; discarding other tabs leaves it alone.
        if (info.equals(pageInfo)) reset();
    }

    private void removePassView() {
        if (passView != null) {
            ViewCompat.animate(passView).withEndAction(null).cancel();
            ViewParent parent = passView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(passView);
            }
            passView = null;
        }
    }

    void onTranslate(float value) {
        // A hidden bar only takes the value 0, so it is not left offset; a visible bar follows
        // every value.
        if (passView != null && (value == 0 || passView.getVisibility() == View.VISIBLE)) {
            passView.setTranslationY(value);
        }
    }

    /**
     * Action 109 carries a show flag and a form id; action 110 carries url, user and pass from a
     * submitted form.
     */
    void handleMessage(JSONObject data, TabUtils.TabInfo info) {
        long form = data.optLong("form");
        int action = data.optInt("action");
        if (action == 109) {
            // A positive form id is needed to show: {show:1, form:0} goes down the hide path.
            boolean show = data.optInt("show") > 0 && form > 0;
            if (show) {
                // A new tab or form starts from a reset, so results meant for the old form are
                // discarded before the new lookup.
                if (!info.equals(pageInfo) || formId != form) {
                    reset();
                    pageInfo = info;
                    formId = form;
                }
                updatePass(true);
            } else if (info.equals(pageInfo) && formId == form) {
                // A retired form resets all state; any other hide just fades the bar out.
                if (data.optBoolean("retired")) reset();
                else updatePass(false);
            }
        } else if (action == 110) {
            String url = data.optString("url");
            // Credentials are offered for saving only when the reported URL has the same origin as
            // the tab's page.
            if (TabUtils.isSameOrigin(url, info.url.toString())) {
                autoFill(url, data.optString("user"), data.optString("pass"));
            }
        }
    }

    private void openPassList() {
        // Captured so that a choice made after the page changed (requestId bumped by reset) is not
        // filled into the new page.
        long currentRequest = requestId;
        fragment.getChildFragmentManager().setFragmentResultListener("passresult", fragment, (requestKey, result) -> {
            String userId = result.getString("id");
            if (userId != null && currentRequest == requestId) {
                PasswordStore passManager = AppRepository.passwordStore();
                PasswordEntry entry = passManager.findEntry(userId);
                if (entry != null) {
                    injectPass(entry);
                }
            }
            // Runs for every result, even an ignored one, so the listener set here handles at most
            // one selection.
            fragment.getChildFragmentManager().clearFragmentResultListener("passresult");
        });
        // The dialog lists entries for the tracked page's host, or for the web view's current URL
        // when no page is tracked.
        PasswordPickerDialog.newInstance(UrlHelper.instance.getHostname(pageInfo != null ? pageInfo.url.toString() : currentUrl()))
                .show(fragment.getChildFragmentManager(), PasswordPickerDialog.class.getSimpleName());
    }

    void updatePass(boolean forceUpdate) {
        // Bumping generation here makes any earlier lookup that is still running stale.
        final long generation = ++this.generation;
        final PassView origin = passView;
        if (origin == null) return;
        if (!forceUpdate) {
            // A non-forced update only fades the bar out and starts no lookup.
            animateVisibility(origin, false);
            return;
        }
        final String url = pageInfo != null ? pageInfo.url.toString() : currentUrl();
        final long requestId = this.requestId;
        Single.fromCallable(() -> {
                    PasswordStore manager = AppRepository.passwordStore();
                    // A locked manager gives an empty holder, which fades the bar out instead of
                    // filling it.
                    return Optional.ofNullable(manager.isLocked() ? null : manager.listForUrl(url));
                }).subscribeOn(TaskExecutor.io()).observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(fragment.getViewLifecycleOwner()))
                .subscribe(result -> {
                    // The result is applied only if no newer update ran, the bar was not replaced,
                    // no reset happened and the page URL is unchanged since the lookup started.
                    if (generation == this.generation && passView == origin
                            && requestId == this.requestId
                            && TextUtils.equals(url, pageInfo != null
                            ? pageInfo.url.toString() : currentUrl())) {
                        if (result.isPresent()) {
                            origin.setPassList(result.get());
                        }
                        animateVisibility(origin, result.isPresent());
                    }
                }, th -> Logger.error(th));
    }

    /**
     * Snapshots tab, form, request and URL before authentication, so PassLoadCallback can check
     * that the page is still the same afterwards.
     */
    private void injectPass(PasswordEntry entry) {
        final BrowserWebView webView = webViewRef.get();
        if (webView == null) return;
        WeakReference<BrowserWebView> reference = new WeakReference<>(webView);
        TabUtils.TabInfo ti = pageInfo;
        long formId = PassController.this.formId;
        long requestId = PassController.this.requestId;
        String url = webView.getUrl();
        // With tab scripts in use, filling needs a tracked tab; otherwise it goes ahead without
        // one and uses plain evaluateJavascript.
        if (!TabUtils.useTabScript() || ti != null) {
            prompt.authenticate(fragment.getString(ResourceIds.pass_verify_title), fragment.getString(ResourceIds.pass_verify_message),
                    new PassLoadCallback(this, fragment.requireContext(), requestId, entry,
                            reference, url, formId, ti));
        }
    }

    private void animateVisibility(PassView origin, boolean flag) {
        ViewCompat.animate(origin).withEndAction(null).cancel();
        // A bar that is already hidden stays hidden on a hide request; showing it starts from
        // alpha 0 so it fades in.
        if (origin.getVisibility() != View.VISIBLE) {
            if (!flag) return;
            origin.setAlpha(0);
            origin.setVisibility(View.VISIBLE);
        }
        // Fades to 1 or 0; on the way out, the end action sets GONE so the hidden bar gives up its
        // layout space.
        ViewCompat.animate(origin).alpha(flag ? 1 : 0).withEndAction(!flag ? () -> {
            origin.setVisibility(View.GONE);
        } : null).setDuration(150).start();
    }

    /**
     * Item positions decide the action: 0 saves a new entry, 1 turns off saving for this URL, 2
     * cancels.
     */
    private void promptSavePass(String ori, String u, String p) {
        DialogBuilder.with(fragment.requireActivity())
                .titleText(fragment.getString(ResourceIds.pass_save_title, UrlHelper.instance.getHostname(ori)))
                .cancelable(true).width(ColorUtils2.dpToPx(fragment.requireContext(), 268))
                .items(new String[]{fragment.getString(ResourceIds.save),
                        fragment.getString(ResourceIds.never), fragment.getString(android.R.string.cancel)}, (d, which, is) -> {
                    if (which == 1) {
                        // Turning off saving runs as a task on the io scheduler, not inside the click
                        // callback.
                        TaskExecutor.io().scheduleDirect(() ->
                                AppRepository.passwordStore().setSaveEnabled(ori, false));
                    } else if (which == 2) {
                        return;
                    } else {
                        PasswordEntry entry = new PasswordEntry();
                        // New entries get a lowercase random UUID as id and start with the access
                        // time equal to the create time.
                        entry.setId(UUID.randomUUID().toString().toLowerCase(Locale.ROOT));
                        entry.setHost(UrlHelper.instance.getHostname(ori));
                        entry.setUrl(ori);
                        entry.setUsername(u);
                        entry.setPassword(p);
                        entry.setCreateTime(System.currentTimeMillis());
                        entry.setAccessTime(entry.getCreateTime());
                        Single.fromCallable(() -> AppRepository.passwordStore().insert(entry))
                                .subscribeOn(TaskExecutor.io()).observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(fragment.getViewLifecycleOwner()))
                                .subscribe(result -> {
                                    if (result) {
                                        Toasts.show(fragment.requireActivity(),
                                                ResourceIds.pass_saved, DrawableIds.ic_done);
                                    }
                                }, th -> Logger.error(th));
                    }
                }).show();
    }

    /**
     * Null when the web view is gone, and callers then compare or look up hosts against null.
     */
    private String currentUrl() {
        BrowserWebView webView = webViewRef.get();
        return webView == null ? null : webView.getUrl();
    }

    /**
     * Runs after authentication succeeds: loads the full entry and injects its credentials into
     * the same web view and form that were captured before the prompt.
     */
    private static class PassLoadCallback extends ConfirmCallback {

        private final PassController passController;
        private final long requestId;
        private final PasswordEntry entry;
        private final WeakReference<BrowserWebView> webViewRef;
        private final String url;
        private final long formId;
        private final TabUtils.TabInfo tab;

        public PassLoadCallback(PassController host, Context context,
                                long requestId,
                                PasswordEntry entry, WeakReference<BrowserWebView> reference,
                                String url, long formId, TabUtils.TabInfo tab) {
            super(context);
            this.passController = host;
            this.requestId = requestId;
            this.entry = entry;
            this.webViewRef = reference;
            this.url = url;
            this.formId = formId;
            this.tab = tab;
        }

        @Override
        public void onSuccess() {
            // Proceeds only while fragment.getView() is non-null and no reset has happened since the
            // prompt opened.
            if (passController.fragment.getView() != null
                    && requestId == passController.requestId) {
                Maybe.fromCallable(() -> {
                            // load detail
                            PasswordStore manager = AppRepository.passwordStore();
                            PasswordEntry passEntry = manager.loadEntry(entry.getId());
                            // An entry that is missing or has neither user name nor password gives
                            // null, so nothing is filled.
                            return passEntry == null ||
                                    (passEntry.getUsername() == null && passEntry.getPassword() == null)
                                    ? null : passEntry;
                        }).subscribeOn(TaskExecutor.io()).observeOn(UiSchedulers.mainThread())
                        .to(LifecycleScopes.from(passController.fragment.getViewLifecycleOwner()))
                        .subscribe(result -> {
                            // fill pass
                            WebView webView = webViewRef.get();
                            // Fills only if the captured web view is still the controller's
                            // current one, the request is current and the page URL has not
                            // changed.
                            if (webView == null
                                    || webView != passController.webViewRef.get()
                                    || requestId != passController.requestId
                                    || !TextUtils.equals(url, webView.getUrl())) {
                                return;
                            }
                            // The fill script quotes the credentials itself and aims at the
                            // captured form id.
                            String script = AutoFillScripts.buildFillScript(passController.fragment.requireContext(),
                                    result.getUsername(), result.getPassword(), formId);
                            // A tracked tab runs the script itself and reports through
                            // ScriptResultCallback; without one, a result of "0" passes the filled
                            // entry to the bar.
                            if (tab != null) {
                                tab.evaluateScript(script, new ScriptResultCallback(this, requestId));
                            } else {
                                webView.evaluateJavascript(script, s -> {
                                    if ("0".equals(s)) {
                                        if (passController.passView != null)
                                            passController.passView.setPassDetail(result);
                                    }
                                });
                            }
                        }, th -> Logger.error(th));
            }
        }
    }

    /**
     * Resets the controller when a fill script fails or returns "0", as long as the captured
     * requestId is still current.
     */
    private static class ScriptResultCallback implements ScriptCallback {

        private final PassLoadCallback passLoadCallback;
        private final long requestId;

        public ScriptResultCallback(PassLoadCallback passLoadCallback, long requestId) {
            this.passLoadCallback = passLoadCallback;
            this.requestId = requestId;
        }

        public void onScriptError(Throwable th) {
            if (requestId == passLoadCallback.passController.requestId) {
                passLoadCallback.passController.reset();
            }
        }

        public void onScriptResult(String s) {
            if ("0".equals(s) && requestId == passLoadCallback.passController.requestId) {
                passLoadCallback.passController.reset();
            }
        }

        @Override
        public void onError(Throwable e) {
            onScriptError(e);
        }

        @Override
        public void onResult(Object o) {
            onScriptResult((String) o);
        }
    }
}

/*
 * Shows saved logins for the focused form of a page, fills a chosen login after the user
 * authenticates, and offers to save or update credentials after a form is submitted. Page messages
 * arrive through handleMessage, which records the tab and form and calls updatePass to load
 * matching entries into a bar placed after the anchor view. requestId, generation, pageInfo and
 * formId are shared state: reset bumps the counters, so results from earlier async lookups,
 * dialogs or fill scripts are dropped once the page or form changes. attachPassView must run
 * before the bar can be shown, and i on the observer tears everything down.
 */
package mark.via.browser;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.webkit.JavaScriptExecutionException;

import com.valmeno.support.utils.FragmentUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

import unnamed.Attrs;
import unnamed.AuthCallback;
import unnamed.Authenticator;
import unnamed.BrowserWebView;
import unnamed.Colors;
import unnamed.DisplayUtils;
import unnamed.FillScript;
import unnamed.FragmentAuthenticator;
import unnamed.Holder;
import unnamed.Icons;
import unnamed.Logger;
import unnamed.PassEntry;
import unnamed.PassManageFragment;
import unnamed.PassManager;
import unnamed.PassSelectDialog;
import unnamed.PassView;
import unnamed.Passwords;
import unnamed.ScriptCallback;
import unnamed.Snackbars;
import unnamed.StringUtils;
import unnamed.Strings;
import unnamed.ThemeUtils;
import unnamed.UrlUtils;
import unnamed.ViewBuilder;
import unnamed.bu3;
import unnamed.e5;
import unnamed.fo2;
import unnamed.n53;
import unnamed.rw1;
import unnamed.tq1;
import unnamed.uq2;
import unnamed.vd3;
import unnamed.wj0;
import unnamed.xj0;

final class PassController implements xj0 {

    /**
     * Source of the current web view; fills and URL lookups give up when it yields null.
     */
    private final vd3 webViewRef;
    private final Fragment fragment;
    private final Authenticator prompt;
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

    public PassController(Fragment host, vd3 webViewRef) {
        this.fragment = host;
        this.webViewRef = webViewRef;
        this.prompt = new FragmentAuthenticator(host);
        FragmentUtils.observe(host, this);
    }

    @Override
    public void k(tq1 owner) {
        wj0.a(this, owner);
    }

    @Override
    public void c(tq1 owner) {
        wj0.e(this, owner);
    }

    @Override
    public void j(tq1 owner) {
        wj0.c(this, owner);
    }

    @Override
    public void d(tq1 owner) {
        wj0.d(this, owner);
    }

    @Override
    public void i(tq1 owner) {
        // Invalidates pending work first, so callbacks that arrive after teardown see a changed
        // requestId and do nothing.
        reset();
        fragment.x0().x("passresult");
        removePassView();
    }

    @Override
    public void f(tq1 owner) {
        wj0.b(this, owner);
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
        PassManager passManager = Passwords.get();
        if (!passManager.isSaveEnabled(url)) {
            return;
        }
        // 检测用户名是否存在
        String host = UrlUtils.INSTANCE.getHost(url);
        final String ori = url;
        // Looks up a stored entry by host and user name, giving an empty holder when that user is
        // not stored for the host.
        n53.j(() -> {
                    PassManager manager = Passwords.get();
                    String userId = manager.findId(host, user);
                    return Holder.ofNullable((userId == null) ? null : manager.loadEntry(userId));
                }).q(uq2.c()).n(e5.b()).r(fo2.a(fragment.b1()))
                .a(w -> {
                    if (w.isPresent()) {
                        // Same password already stored: nothing to save and no dialog is shown.
                        if (pass.equals(w.get().getPassword())) {
                            return;
                        }
                        PassEntry entry = w.get();
                        com.valmeno.support.dialog.DialogBuilder.with(fragment.H())
                                .title(Strings.pass_update_title)
                                .message(fragment.getString(Strings.pass_update_message,
                                        UrlUtils.INSTANCE.getHost(url))).positiveButton(android.R.string.ok, (d, size) -> {
                                    entry.setPassword(pass);// 保存新密码
                                    // The update also stores the submitted URL and refreshes the
                                    // access time, not only the password.
                                    entry.setUrl(ori);
                                    entry.setAccessTime(System.currentTimeMillis());// 设置最近访问时间
                                    n53.j(() -> Passwords.get().update(entry.getId(), entry))
                                            .q(uq2.c()).n(e5.b()).r(fo2.a(fragment.b1()))
                                            .a(response -> {
                                                if (response) {
                                                    Snackbars.show(fragment.i0(),
                                                            Strings.pass_updated, Icons.ic_done);
                                                }
                                            }, th -> Logger.error((Throwable) th));
                                }).negativeButton(android.R.string.cancel, null).show();
                    } else {
                        // Unknown user for this host, so the user is asked whether to save a new
                        // entry.
                        promptSavePass(ori, user, pass);
                    }
                }, th -> Logger.error((Throwable) th));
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
            bu3.c(passView).i(null).b();
            passView.setVisibility(View.GONE);
            passView.setPassList(Collections.emptyList());
        }
    }

    void attachPassView(ViewGroup container, View anchor) {
        if (passView != null) return;
        passView = new PassView(fragment.H());
        // The bar spans the full width and is 40dp tall, drawn with a divider border, the theme
        // bar colour and a shadow.
        passView = new ViewBuilder<>(passView,
                new RelativeLayout.LayoutParams(-1,
                        DisplayUtils.dp2px(fragment.H(), 40)))
                .border(128, Colors.divider)
                .background(ThemeUtils.getColor(fragment.H(), Attrs.bar_background))
                .shadow(true)
                .build();
        passView.setVisibility(View.GONE);
        passView.setCallback(new PassView.Callback() {
            @Override
            public void onSelect(PassEntry entry) {
                injectPass(entry);
            }

            @Override
            public void onMore() {
                openPassList();
            }

            @Override
            public void onManage() {
                FragmentUtils.start(fragment, PassManageFragment.class);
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
        if (pageInfo == info) reset();
    }

    private void removePassView() {
        if (passView != null) {
            bu3.c(passView).i(null).b();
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
                if (pageInfo != info || formId != form) {
                    reset();
                    pageInfo = info;
                    formId = form;
                }
                updatePass(true);
            } else if (pageInfo == info && formId == form) {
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
        fragment.x0().setFragmentResultListener("passresult", fragment, (requestKey, result) -> {
            String userId = result.getString("id");
            if (userId != null && currentRequest == requestId) {
                PassManager passManager = Passwords.get();
                PassEntry entry = passManager.findEntry(userId);
                if (entry != null) {
                    injectPass(entry);
                }
            }
            // Runs for every result, even an ignored one, so the listener set here handles at most
            // one selection.
            fragment.x0().x("passresult");
        });
        // The dialog lists entries for the tracked page's host, or for the web view's current URL
        // when no page is tracked.
        PassSelectDialog.newInstance(UrlUtils.INSTANCE.getHost(pageInfo != null ? pageInfo.url.toString() : currentUrl()))
                .i3(fragment.x0(), PassSelectDialog.class.getSimpleName());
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
        n53.j(() -> {
                    PassManager manager = Passwords.get();
                    // A locked manager gives an empty holder, which fades the bar out instead of
                    // filling it.
                    return Holder.ofNullable(manager.isLocked() ? null : manager.listForUrl(url));
                }).q(uq2.c()).n(e5.b()).r(fo2.a(fragment.b1()))
                .a(result -> {
                    // The result is applied only if no newer update ran, the bar was not replaced,
                    // no reset happened and the page URL is unchanged since the lookup started.
                    if (generation == this.generation && passView == origin
                            && requestId == this.requestId
                            && TextUtils.equals(url, pageInfo != null
                            ? pageInfo.url.toString() : currentUrl())) {
                        if (result.isPresent()) {
                            origin.setPassList(result.getValue());
                        }
                        animateVisibility(origin, result.isPresent());
                    }
                }, th -> Logger.error(th));
    }

    /**
     * Snapshots tab, form, request and URL before authentication, so PassLoadCallback can check
     * that the page is still the same afterwards.
     */
    private void injectPass(PassEntry entry) {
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
            prompt.authenticate(fragment.getString(Strings.pass_verify_title), fragment.getString(Strings.pass_verify_message),
                    new PassLoadCallback(this, fragment.H(), requestId, entry,
                            reference, url, formId, ti));
        }
    }

    private void animateVisibility(PassView origin, boolean flag) {
        bu3.c(origin).i(null).b();
        // A bar that is already hidden stays hidden on a hide request; showing it starts from
        // alpha 0 so it fades in.
        if (origin.getVisibility() != View.VISIBLE) {
            if (!flag) return;
            origin.setAlpha(0);
            origin.setVisibility(View.VISIBLE);
        }
        // Fades to 1 or 0; on the way out, the end action sets GONE so the hidden bar gives up its
        // layout space.
        bu3.c(origin).a(flag ? 1 : 0).i(!flag ? () -> {
            origin.setVisibility(View.GONE);
        } : null).d(150).f();
    }

    /**
     * Item positions decide the action: 0 saves a new entry, 1 turns off saving for this URL, 2
     * cancels.
     */
    private void promptSavePass(String ori, String u, String p) {
        com.valmeno.support.dialog.DialogBuilder.with(fragment.i0())
                .titleText(fragment.getString(Strings.pass_save_title, UrlUtils.INSTANCE.getHost(ori)))
                .cancelable(true).width(DisplayUtils.dp2px(fragment.H(), 268))
                .items(new String[]{fragment.getString(Strings.save),
                        fragment.getString(Strings.never), fragment.getString(android.R.string.cancel)}, (d, which, is) -> {
                    if (which == 1) {
                        // Turning off saving runs as a task through uq2, not inside the click
                        // callback.
                        uq2.c().d(() ->
                                Passwords.get().setSaveEnabled(ori, false));
                    } else if (which == 2) {
                        return;
                    } else {
                        PassEntry entry = new PassEntry();
                        // New entries get a lowercase random UUID as id and start with the access
                        // time equal to the create time.
                        entry.setId(UUID.randomUUID().toString().toLowerCase(Locale.ROOT));
                        entry.setHost(UrlUtils.INSTANCE.getHost(ori));
                        entry.setUrl(ori);
                        entry.setUsername(u);
                        entry.setPassword(p);
                        entry.setCreateTime(System.currentTimeMillis());
                        entry.setAccessTime(entry.getCreateTime());
                        n53.j(() -> Passwords.get().insert(entry))
                                .q(uq2.c()).n(e5.b()).r(fo2.a(fragment.b1()))
                                .a(result -> {
                                    if (result) {
                                        Snackbars.show(fragment.i0(),
                                                Strings.pass_saved, Icons.ic_done);
                                    }
                                }, th -> Logger.error((Throwable) th));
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
    private static class PassLoadCallback extends AuthCallback {

        private final PassController passController;
        private final long requestId;
        private final PassEntry entry;
        private final WeakReference<BrowserWebView> webViewRef;
        private final String url;
        private final long formId;
        private final TabUtils.TabInfo tab;

        public PassLoadCallback(PassController host, Context context,
                                long requestId,
                                PassEntry entry, WeakReference<BrowserWebView> reference,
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
            // Proceeds only while fragment.a1() is non-null and no reset has happened since the
            // prompt opened.
            if (passController.fragment.a1() != null
                    && requestId == passController.requestId) {
                rw1.i(() -> {
                            // load detail
                            PassManager manager = Passwords.get();
                            PassEntry passEntry = manager.loadEntry(entry.getId());
                            // An entry that is missing or has neither user name nor password gives
                            // null, so nothing is filled.
                            return passEntry == null ||
                                    (passEntry.getUsername() == null && passEntry.getPassword() == null)
                                    ? null : passEntry;
                        }).n(uq2.c()).l(e5.b()).p(fo2.a(passController.fragment.b1()))
                        .a(result -> {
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
                            // Credentials are escaped before FillScript places them in the script
                            // aimed at the captured form id.
                            String script = FillScript.INSTANCE.build(
                                    StringUtils.escape(result.getUsername()),
                                    StringUtils.escape(result.getPassword()),
                                    formId);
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
                        }, th -> Logger.error((Throwable) th));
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

        public void onScriptError(JavaScriptExecutionException th) {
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
            onScriptError((JavaScriptExecutionException) e);
        }

        @Override
        public void onResult(Object o) {
            onScriptResult((String) o);
        }
    }
}

/*
 * Fills a saved login into a web form once the task succeeds. onSuccess skips the fill if the
 * controller's reset token has changed since the task was built. Otherwise it reloads the entry by
 * id on the io executor and delivers it on the main scheduler, bound to a lifecycle. There it
 * rechecks the view, token and URL, builds a fill script, and runs it in the given frame or the
 * top-level web view.
 */
package mark.via.browser;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.valmeno.support.utils.SortKeys;

import executor.TaskExecutor;

import java.lang.ref.WeakReference;

import loader.SuccessTask;

import logging.Logger;

import mainthread.MainScheduler;

import passwords.PasswordEntry;

import repository.AppRepository;

import rx.RxMaybe;

import scope.LifecycleBinder;

import webview.WebViewHolder;

public class FillTask extends SuccessTask {
    public final PassController controller;
    /**
     * Reset token captured when the task is built; if it no longer matches the controller's token,
     * the fill is stale and is skipped.
     */
    public final long token;
    public final PasswordEntry entry;
    /**
     * Weak reference, so a pending fill doesn't keep the view alive; a cleared reference ends the
     * fill.
     */
    public final WeakReference<WebViewHolder> viewRef;
    public final String url;
    public final long formId;
    public final FormUtils.Frame frame;

    public FillTask(
            PassController controller,
            Context context,
            long token,
            PasswordEntry entry,
            WeakReference<WebViewHolder> viewRef,
            String url,
            long formId,
            FormUtils.Frame frame
    ) {
        super(context);
        this.controller = controller;
        this.token = token;
        this.entry = entry;
        this.viewRef = viewRef;
        this.url = url;
        this.formId = formId;
        this.frame = frame;
    }

    @Override
    public void onSuccess() {
        // Checked before any I/O, so a task created before a reset does no work.
        if (PassController.getFragment(controller).a1() == null || token != PassController.getResetToken(controller)) {
            return;
        }

        RxMaybe.fromCallable(() -> {
                    PasswordEntry current =
                            AppRepository.getInstance()
                                    .find(entry.getId());
                    // Maps an entry with neither user nor pass to null, so empty credentials are
                    // never filled.
                    return (current != null &&
                            (current.getUser() != null ||
                                    current.getPass() != null)) ?
                            current : null;
                })
                .subscribeOn(TaskExecutor.io())
                .observeOn(MainScheduler.get())
                .to(LifecycleBinder.bind(PassController.getFragment(controller).b1()))
                .subscribe(loaded -> {
                    WebView loadedWebView = viewRef.get();
                    // The load is asynchronous, so the view may have been swapped, reset or
                    // navigated meanwhile; filling then would put credentials into the wrong page.
                    if (loadedWebView == null ||
                            loadedWebView != PassController.getWebViewRef(controller).get() ||
                            token != PassController.getResetToken(controller) ||
                            !TextUtils.equals(url, loadedWebView.getUrl())) {
                        return;
                    }

                    String script =
                            AutoFillScripts.buildFillScript(
                                    PassController.getFragment(controller).G(),
                                    SortKeys.quote(loaded.getUser()),
                                    SortKeys.quote(loaded.getPass()),
                                    formId
                            );

                    // A frame-scoped form is filled through its frame, and FillTaskCallback
                    // receives the result along with the token.
                    if (frame != null) {
                        frame.evaluate(script, new FillTaskCallback(FillTask.this, token));
                    } else {
                        loadedWebView.evaluateJavascript(script, result -> {
                            // Only a script result of "0" shows the entry in the pass view, and
                            // only if a pass view exists.
                            if ("0".equals(result)) {
                                if (PassController.getPassView(controller) != null) {
                                    PassController.getPassView(controller).setPassDetail(loaded);
                                }
                            }
                        });
                    }
                }, Logger::error);
    }

}

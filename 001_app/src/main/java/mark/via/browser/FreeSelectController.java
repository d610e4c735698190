/*
 * Picks text at a screen point in a web view and shows it in a dialog. startSelection fills a
 * script template and arms a 3-second timeout, then selectAtPoint descends into nested frames
 * until the script reports a point. It then simulates a long press there, and verifySelection asks
 * the script for the result. A random token plus the held webView identify the current attempt.
 * Every async callback checks isActiveFor, so late replies are dropped, and cancelSelection resets
 * all shared state.
 */
package mark.via.browser;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.valmeno.support.utils.FragmentUtils;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

import com.valmeno.support.utils.Toasts;

import dialog.DialogBuilder;

import logging.Logger;

import unnamed.BrowserWebView;
import unnamed.ScriptCallback;

public final class FreeSelectController implements View.OnAttachStateChangeListener, DefaultLifecycleObserver {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public BrowserWebView webView;
    /**
     * Random UUID of the running attempt; while it is null, isActiveFor is false for every
     * callback.
     */
    public String token;
    /**
     * Frame whose script answered in selectAtPoint; null means the top document.
     */
    public TabUtils.TabInfo frame;
    public float downX;
    public float downY;
    public long downTime;
    /**
     * True between the synthetic DOWN and UP, so cancelSelection sends a CANCEL and a new touch
     * cancels the attempt.
     */
    public boolean longPressing;
    /**
     * Set once the page reports a selection; after that, a report of no selection ends the
     * attempt.
     */
    public boolean selectedFound;
    public DialogBuilder dialog;
    /**
     * True only while dispatchTouch forwards a synthetic event, so onTouchIntercept returns true
     * for it.
     */
    public boolean dispatchingTouch;

    public FreeSelectController(Fragment fragment) {
        FragmentUtils.observe(fragment, this);
    }


    /**
     * Runs the script in the top document when frame is null. A frame failure reaches the callback
     * as null, so callers treat errors like an empty answer, and a null callback means nobody
     * waits for the result.
     */
    public static void evaluateInFrame(BrowserWebView webView,
            TabUtils.TabInfo frame, String script, android.webkit.ValueCallback<String> callback) {
        if (frame == null) {
            webView.evaluateJavascript(script, callback);
            return;
        }
        frame.evaluateScript(script, new ScriptCallback() {
            public void onSucceeded(String result) {
                if (callback != null) {
                    callback.onReceiveValue(result);
                }
            }

            public void onFailed(Throwable e) {
                if (callback != null) {
                    callback.onReceiveValue(null);
                }
            }

            @Override
            public void onError(Throwable e) {
                onFailed(e);
            }

            @Override
            public void onResult(Object o) {
                onSucceeded((String) o);
            }
        });
    }

    /**
     * Recursive. When the script's JSON names a frame index, the call repeats with frameRef
     * extended, for example top, then top[2], then top[2][0], and with the child's bounds in place
     * of __BOUNDS__.
     */
    public final void selectAtPoint(BrowserWebView webView,
            String token,
            String template,
            String frameRef,
            JSONObject frameBounds,
            Runnable timeout) {
        String cancelScript = buildScript("cancel");
        String script = template.replace("__BOUNDS__",
                frameBounds == null ? "null" : frameBounds.toString());
        android.webkit.ValueCallback<String> callback

                = new android.webkit.ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                // Late frame replies were already cancelled in frameCallback, so only the top
                // document needs the cancel script here.
                if (!isActiveFor(webView, token)) {
                    if (frameBounds == null) {
                        webView.evaluateJavascript(cancelScript, null);
                    }
                    return;
                }
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    if (json.has("frame")) {
                        try {
                            int index = json.getInt("frame");
                            String childFrame = frameRef + "[" + index + "]";
                            JSONObject bounds = json.getJSONObject("bounds");
                            selectAtPoint(webView, token, template, childFrame, bounds, timeout);
                        } catch (Exception e) {
                            showErrorAndCancel();
                        }
                        return;
                    }
                    double x = json.getDouble("x");
                    double y = json.getDouble("y");
                    // The negated comparisons also reject NaN, because every comparison with NaN
                    // is false.
                    if (!(x >= 0) || !(x < webView.getWidth())
                            || !(y >= 0) || !(y < webView.getHeight())) {
                        showErrorAndCancel();
                        return;
                    }
                    // Update coordinate to browser frame
                    downX = (float) x;
                    downY = (float) y;
                } catch (Exception e) {
                    showErrorAndCancel();
                    return;
                }
                // A valid point was found, so the search timeout is removed; verifySelection arms
                // its own.
                handler.removeCallbacks(timeout);

                longPressing = true;
                downTime = SystemClock.uptimeMillis();
                dispatchTouch(MotionEvent.ACTION_DOWN);
                // UP is sent after the longer of 500 ms and the long-press timeout plus 100 ms,
                // for example 400 + 100 = 500. The check runs 300 ms later.
                handler.postDelayed(() -> {
                    if (!isActiveFor(webView, token)) {
                        return;
                    }
                    dispatchTouch(MotionEvent.ACTION_UP);
                    longPressing = false;
                    handler.postDelayed(() -> verifySelection(webView, token), 300);
                }, Math.max(500, ViewConfiguration.getLongPressTimeout() + 100));
            }
        };
        if (frameBounds == null) {
            webView.evaluateJavascript(script, callback);
            return;
        }
        // Run the script in every frame; only the frame matching frameRef answers
        List<TabUtils.TabInfo> frames = TabUtils.from(webView).getFrames();
        if (frames.isEmpty()) {
            showErrorAndCancel();
            return;
        }
        // Every frame whose window is not the one frameRef names returns null, including frames
        // where reading that reference throws.
        String frameScript = "(function(){try{if(window!==" + frameRef + ")"
                + "return null;}catch(e){return null;}"
                + "return " + script + "})()";
        // Counts the frames still to answer, held in an array so the callbacks can change it. It
        // reaches 0 either when all frames return null, which fails the attempt, or when one frame
        // answers; later answers are then cancelled in their own frame.
        final int[] pending = {frames.size()};
        for (TabUtils.TabInfo info : frames) {
            android.webkit.ValueCallback<String> frameCallback
                    = new android.webkit.ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                    if (result == null || "null".equals(result)) {
                        if (pending[0] > 0 && --pending[0] == 0
                                && isActiveFor(webView, token)) {
                            showErrorAndCancel();
                        }
                        return;
                    }
                    if (!isActiveFor(webView, token) || pending[0] == 0) {
                        evaluateInFrame(webView, info, cancelScript, null);
                        return;
                    }
                    pending[0] = 0;
                    // Later check and cancel scripts run in this frame.
                    frame = info;
                    callback.onReceiveValue(result);
                }
            };
            evaluateInFrame(webView, info, frameScript, frameCallback);
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        cancelSelection();
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        cancelSelection();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        cancelSelection();
    }

    public void onFrameRemoved(TabUtils.TabInfo frame) {
        if (this.frame == frame) {
            cancelSelection();
        }
    }

    public void startSelection(BrowserWebView webView,
            int clientX, int clientY, String secret) {
        // Any earlier attempt is ended first, so only one selection is in flight.
        cancelSelection();
        if (webView == null || !webView.isAttachedToWindow()
                || !webView.getSettings().getJavaScriptEnabled()
                || webView.getWidth() <= 0 || webView.getHeight() <= 0) {
            return;
        }
        String jsTemplate = ScriptBuilders.buildFreeSelectScript(webView.getContext());
        if (jsTemplate == null) {
            Toasts.showMessageRes(webView.getContext(), ResourceIds.free_select_failed, DrawableIds.ic_error);
            return;
        }
        int[] location = new int[2];
        webView.getLocationOnScreen(location);
        // Screen to view coordinates, for example a touch at 300,900 on a view placed at 0,200
        // gives 300,700. Points outside the view return without a notice.
        downX = clientX - location[0];
        downY = clientY - location[1];
        if (downX < 0 || downY < 0
                || downX >= webView.getWidth()
                || downY >= webView.getHeight()) {
            return;
        }
        this.webView = webView;
        final String token = UUID.randomUUID().toString();
        this.token = token;

        webView.addOnAttachStateChangeListener(this);

        // The radius is 16 dp in pixels, for example 48 at density 3. The token and secret go in
        // as quoted JSON strings.
        String script = jsTemplate
                .replace("__X__", String.valueOf(downX))
                .replace("__Y__", String.valueOf(downY))
                .replace("__WW__", String.valueOf(webView.getWidth()))
                .replace("__WH__", String.valueOf(webView.getHeight()))
                .replace("__RADIUS__", String.valueOf(
                        16 * webView.getResources().getDisplayMetrics().density))
                .replace("__FROM__", String.valueOf(webView.getId()))
                .replace("__ACTION__",
                        String.valueOf(111))
                .replace("__TOKEN__", JSONObject.quote(token))
                .replace("__SECRET__", JSONObject.quote(secret));

        Runnable timeout = () -> {
            if (isActiveFor(webView, token)) {
                // Timeout while waiting selection result
                showErrorAndCancel();
            }
        };
        // Covers the whole search for a point; selectAtPoint removes it once one is found.
        handler.postDelayed(timeout, 3000);
        selectAtPoint(webView, token, script, "top", null, timeout);
    }

    /**
     * The page object runs op only when its token equals the current field, so it must be built
     * before token is cleared.
     */
    public final String buildScript(String op) {
        return "(function(){"
                + "var s=window.__viaFreeSelect;"
                + "if(s&&s.token===" + JSONObject.quote(token) + ")"
                + "return s." + op + "();"
                + "})()";
    }

    public void cancelSelection() {
        final BrowserWebView webView = this.webView;
        if (webView == null) {
            return;
        }
        final String cancelScript = buildScript("cancel");
        token = null;
        // Drops every pending timeout, delayed UP and delayed check.
        handler.removeCallbacksAndMessages(null);
        if (longPressing) {
            dispatchTouch(MotionEvent.ACTION_CANCEL);
        }
        webView.removeOnAttachStateChangeListener(this);
        this.webView = null;
        selectedFound = false;
        longPressing = false;

        DialogBuilder dialog
                = this.dialog;
        if (dialog != null) {
            // Cleared before dismiss, whose listener calls cancelSelection again; that call then
            // finds webView null and returns.
            this.dialog = null;
            dialog.dismiss();
        }
        evaluateInFrame(webView, frame, cancelScript, null);
        frame = null;
        webView.resetSelection();
    }

    /**
     * A selected reply only sets selectedFound. Non-blank text cancels the page script, clears the
     * view's selection and shows the text; blank text fails the attempt.
     */
    public final void verifySelection(BrowserWebView webView, String token) {
        if (!isActiveFor(webView, token)) {
            return;
        }
        // Held in an array so the callback can remove the same runnable that was posted.
        final Runnable[] timeout = new Runnable[1];
        timeout[0] = () -> {
            if (isActiveFor(webView, token)) {
                // Timeout while waiting selection result
                showErrorAndCancel();
            }
        };
        handler.postDelayed(timeout[0], 3000);

        evaluateInFrame(webView, frame, buildScript("check"), new android.webkit.ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                if (!isActiveFor(webView, token)) {
                    // webview or task is changed
                    return;
                }
                handler.removeCallbacks(timeout[0]);
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.optBoolean("selected")) {
                        selectedFound = true;
                        return;
                    }
                    String text = json.optString("text");
                    if (text.trim().isEmpty()) {
                        showErrorAndCancel();
                        return;
                    }
                    evaluateInFrame(webView, frame, buildScript("cancel"), null);
                    webView.resetSelection();
                    dialog = DialogBuilder.create(webView.getContext())
                            .setTitle(ResourceIds.selected_text)
                            .setMessage(text)
                            .setPositiveButton(ResourceIds.copy, (dialog, which) -> {
                                // Copying only works while this attempt is still current.
                                if (isActiveFor(webView, token)) {
                                    Toasts.copyText(webView.getContext(), text, ResourceIds.copied);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, (View.OnClickListener) null)
                            .setOnDismissListener(dialog -> cancelSelection())
                            .show();
                } catch (Exception e) {
                    Logger.error(e);
                    showErrorAndCancel();
                }
            }
        });
    }

    /**
     * Every synthetic event reuses downTime and the stored point, so DOWN, UP and CANCEL form one
     * gesture. The event is recycled even if dispatch throws.
     */
    public final void dispatchTouch(int action) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                action, downX, downY, 0);
        dispatchingTouch = true;
        try {
            webView.dispatchTouchEvent(event);
        } finally {
            dispatchingTouch = false;
            event.recycle();
        }
    }

    public final void showErrorAndCancel() {
        if (webView != null) {
            Toasts.showMessageRes(webView.getContext(), ResourceIds.free_select_failed, DrawableIds.ic_error);
        }
        cancelSelection();
    }

    public boolean isLongPressing() {
        return longPressing;
    }

    public final boolean isActiveFor(BrowserWebView webView, String token) {
        return this.webView == webView
                && this.token != null
                && this.token.equals(token);
    }

    public void onWebViewDetached(BrowserWebView webView) {
        if (this.webView == webView) {
            cancelSelection();
        }
    }

    /**
     * Counts only reports from this view's id with the current token while no dialog is shown.
     */
    public void onSelectionResult(int from, String token, boolean selected) {
        if (isActiveFor(webView, token) && webView.getId() == from
                && dialog == null) {
            if (selected) {
                selectedFound = true;
            } else if (selectedFound) {
                cancelSelection();
            }
        }
    }

    public boolean onTouchIntercept(View view, MotionEvent event) {
        if (view != this.webView) {
            return false;
        }
        if (dispatchingTouch) {
            return true;
        }
        // A real touch-down cancels during the simulated press, or before any selection or dialog
        // exists; returning false lets the event through.
        if ((longPressing || !selectedFound && dialog == null)
                && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            cancelSelection();
        }
        return false;
    }
}

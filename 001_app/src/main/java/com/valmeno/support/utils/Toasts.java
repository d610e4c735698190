/*
 * Gives feedback in four ways: plain or icon toasts, clipboard copies followed by a toast, OK or
 * OK/Cancel dialogs built with DialogBuilder, and a temporary bar with one action button at the
 * bottom of an activity window. The private bar method builds the rounded row of optional icon and
 * text shared by the icon toast and the action bar. Most public methods are aliases that resolve
 * resource ids with getString and forward to show, copyText, showDialog, confirm or showBar. The
 * action bar falls back to a toast when no live activity window is found. Otherwise it dismisses
 * itself after ACTION_DURATION or when the window's decor view detaches.
 */
package com.valmeno.support.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import dialog.DialogBuilder;

/** Short messages (toasts, with an optional icon), clipboard copies, message dialogs and action bars. */
public final class Toasts {
    /**
     * How long, in milliseconds, the action bar stays up before it dismisses itself.
     */
    private static final long ACTION_DURATION = 3500L;

    private Toasts() {
    }

    /**
     * Rounds to the nearest pixel; e.g. 12 dp at density 2.0 gives 24 px.
     */
    private static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    private static LinearLayout bar(Context context, CharSequence text, int icon) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(context, 12);
        // Vertical padding is half the horizontal; at density 2.0 that is 24 px at the sides and
        // 12 px at top and bottom.
        layout.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE6323232);
        background.setCornerRadius(dp(context, 6));
        layout.setBackground(background);
        // An icon of 0 means no image view, so the row holds the text alone.
        if (icon != 0) {
            ImageView image = new ImageView(context);
            image.setImageResource(icon);
            int size = dp(context, 20);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            // The end margin keeps the gap between icon and text on the correct side in RTL
            // layouts too.
            lp.setMarginEnd(pad / 2);
            layout.addView(image, lp);
        }
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(0xFFFFFFFF);
        // Zero width with weight 1 lets the text fill the remaining space, so an action button
        // added later to this row keeps its own width at the end.
        layout.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return layout;
    }

    // Toasts

    public static void show(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int res) {
        show(context, context.getString(res));
    }

    /** A toast with an icon before the text (0 shows none). */
    public static void show(Context context, CharSequence text, int icon) {
        // With no icon, the standard system toast is used instead of a custom view.
        if (icon == 0) {
            show(context, text);
            return;
        }
        // The custom view goes in through setView; recent Android versions don't show custom toast
        // views while the app is in the background.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(bar(context, text, icon));
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void show(Context context, int res, int icon) {
        show(context, context.getString(res), icon);
    }

    public static void showToast(Context context, int res) {
        show(context, res);
    }

    public static void showToast(Context context, CharSequence text) {
        show(context, text);
    }

    public static void toast(Context context, int res) {
        show(context, res);
    }

    public static void toast(Context context, CharSequence text) {
        show(context, text);
    }

    public static void toastText(Context context, CharSequence text) {
        show(context, text);
    }

    public static void showText(Context context, CharSequence text) {
        show(context, text);
    }

    public static void showMessage(Context context, CharSequence text, int icon) {
        show(context, text, icon);
    }

    public static void showMessageRes(Context context, int res, int icon) {
        show(context, res, icon);
    }

    public static void showTip(Context context, CharSequence text, int icon) {
        show(context, text, icon);
    }

    // Clipboard

    /** Puts the text on the clipboard; a non-null message is then shown as a toast. */
    public static void copyText(Context context, CharSequence text, CharSequence message) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The text serves as both the clip label and its content. Without a clipboard service
            // the copy is skipped, but the message below still shows.
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        }
        if (message != null) {
            show(context, message);
        }
    }

    public static void copyText(Context context, CharSequence text, int messageRes) {
        copyText(context, text, context.getString(messageRes));
    }

    public static void copy(Context context, CharSequence text, int messageRes) {
        copyText(context, text, messageRes);
    }

    public static void copyToClipboard(Context context, CharSequence text, int messageRes) {
        copyText(context, text, messageRes);
    }

    public static void copyTextWithToast(Context context, CharSequence text, int messageRes) {
        copyText(context, text, messageRes);
    }

    public static void copyTextWithMessage(Context context, CharSequence text, boolean showMessage, CharSequence message) {
        // Passing false turns into a null message, so only the copy happens.
        copyText(context, text, showMessage ? message : null);
    }

    /** Copies the link and shows it. */
    public static void copyLink(Context context, CharSequence url) {
        // The link itself is the message, so the toast shows the copied URL.
        copyText(context, url, url);
    }

    // Dialogs

    public static void showDialog(Context context, CharSequence title, CharSequence message) {
        DialogBuilder.with(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showDialogRes(Context context, int titleRes, CharSequence message) {
        showDialog(context, context.getString(titleRes), message);
    }

    public static void showMessage(Context context, int titleRes, CharSequence message) {
        showDialogRes(context, titleRes, message);
    }

    public static void confirm(Context context, int titleRes, CharSequence message,
                               DialogBuilder.OnButtonClickListener listener) {
        // The cast on null picks the View.OnClickListener overload of setNegativeButton. The given
        // listener is attached to OK only.
        DialogBuilder.with(context).setTitle(titleRes).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, (View.OnClickListener) null).show();
    }

    public static void showConfirmDialog(Context context, int titleRes, int messageRes,
                                         DialogBuilder.OnButtonClickListener listener) {
        confirm(context, titleRes, context.getString(messageRes), listener);
    }

    // A message with an action button, at the bottom of the activity

    private static Activity activity(Context context) {
        // Unwraps through getBaseContext in the same way as ResourceUtils.getActivity, ending with
        // an Activity or null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Without an activity window, the text alone is shown as a toast. */
    public static void showSnackbar(Context context, CharSequence text, CharSequence action, View.OnClickListener listener) {
        // With icon 0 the bar holds text and action only, and any fallback toast is a plain one.
        showBar(context, text, 0, action, listener);
    }

    public static void showWithAction(Context context, CharSequence text, int icon, int actionRes, View.OnClickListener listener) {
        showBar(context, text, icon, context.getString(actionRes), listener);
    }

    public static void showAction(Context context, int res, int icon, int actionRes, View.OnClickListener listener) {
        showWithAction(context, context.getString(res), icon, actionRes, listener);
    }

    private static void showBar(Context context, CharSequence text, int icon, CharSequence action, View.OnClickListener listener) {
        Activity activity = activity(context);
        // With no activity, a finishing one, or no window, only a toast of the text appears, so
        // the action and its listener are never offered.
        if (activity == null || activity.isFinishing() || activity.getWindow() == null) {
            show(context, text, icon);
            return;
        }
        View root = activity.getWindow().getDecorView();
        LinearLayout layout = bar(activity, text, icon);
        // The popup spans the full width and takes the row's own height.
        PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        button.setText(action);
        // A tap closes the bar, then calls the listener if one was given; a null listener just
        // closes it.
        button.setOnClickListener(v -> {
            popup.dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });
        // Added after the text, so the button sits at the end of the row; the weighted text leaves
        // it its natural width.
        layout.addView(button);
        // Placed 48 dp above the bottom edge of the decor view; e.g. 144 px at density 3.0.
        popup.showAtLocation(root, Gravity.BOTTOM, 0, dp(activity, 48));
        View.OnAttachStateChangeListener detach = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                popup.dismiss();
            }
        };
        // If the decor view detaches while the bar is up, the popup is dismissed with it instead
        // of being left on a window that is gone.
        root.addOnAttachStateChangeListener(detach);
        // Any dismissal, whether from a tap, the timeout or a detach, removes the listener, so
        // listeners don't pile up on the decor view as bars come and go.
        popup.setOnDismissListener(() -> root.removeOnAttachStateChangeListener(detach));
        // The timeout runs on the main looper; the isShowing check skips a bar already closed by a
        // tap or a detach.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }, ACTION_DURATION);
    }
}

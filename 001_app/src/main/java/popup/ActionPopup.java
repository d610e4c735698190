/*
 * Shows a row of text actions in a small dialog placed next to an anchor view. The constructor
 * records the size and on-screen top of the activity's content area, and show() uses them to open
 * the dialog above or below the anchor. createContentView turns each added Item into a TextView
 * whose ItemBinder and ClickDismissListener run the item's listener and then close the popup. The
 * dialog is built on the first show() and reused afterwards, so items must be added before it
 * first opens.
 */
package popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.DeviceUtils;
import com.valmeno.support.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.resources.DimenIds;
import app.resources.StyleIds;
import app.util.InsetsConfig;
import app.util.WindowUtils;
import builder.ViewBuilder;
import theme.ViewSkinner;

public class ActionPopup {
    public final Context context;
    public final List items;
    public final int height;
    public final int width;
    public final int offset;
    public Dialog dialog;

    /**
     * context must be an Activity, or the cast throws ClassCastException. Sizes come from the
     * content view when it exists, with offset as its top edge on screen; otherwise the screen
     * size and the status bar height are used.
     */
    public ActionPopup(Context context) {
        this.context = context;
        items = new ArrayList();

        Activity activity = (Activity) context;
        View view = activity.findViewById(android.R.id.content);

        if (view != null) {
            height = view.getHeight();
            width = view.getWidth();

            int[] position = new int[2];
            view.getLocationOnScreen(position);
            offset = position[1];
        } else {
            height = ColorUtils2.getScreenHeight(context);
            width = ColorUtils2.getScreenWidth(context);
            offset = ColorUtils2.getStatusBarHeight(context);
        }
    }

    public static ActionPopup create(Context context) {
        return new ActionPopup(context);
    }

    public ActionPopup addItem(Item item) {
        items.add(item);
        return this;
    }

    public final Dialog createDialog() {
        Dialog dialog = new Dialog(context, StyleIds.popupDialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(createContentView());

        return dialog;
    }

    /**
     * Builds a horizontal wrap-content row, padded by the popup dimension, with one 48dp-high
     * TextView per item in the order the items were added. ViewSkinner is then applied to the
     * finished container.
     */
    public final ViewGroup createContentView() {
        int padding = ResourceUtils.getDimensionPixelSize(context, DimenIds.popupPadding);

        ViewBuilder.ViewBinder<LinearLayout> binder = new ViewBuilder.ViewBinder<LinearLayout>() {
            @Override
            public void bind(LinearLayout layout) {
                layout.setOrientation(LinearLayout.HORIZONTAL);
            }
        };

        ViewGroup container = (ViewGroup) new ViewBuilder(
                new LinearLayout(context),
                new FrameLayout.LayoutParams(-2, -2))
                .setPadding(padding)
                .apply(binder)
                .build();

        Iterator iterator = items.iterator();

        while (iterator.hasNext()) {
            Item item = (Item) iterator.next();
            TextView view = (TextView) new ViewBuilder(
                    new TextView(context),
                    new FrameLayout.LayoutParams(-2, ColorUtils2.dp2px(context, 48.0F)))
                    .setPadding(ColorUtils2.dp2px(context, 16.0F))
                    .apply(new ItemBinder(this, item))
                    .build();
            container.addView(view);
        }

        ViewSkinner.apply(container);
        return container;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * A dialog that is already showing is left as is, so position changes only apply the next time
     * it opens.
     */
    public void show(View anchor) {
        if (dialog != null && dialog.isShowing()) return;

        if (dialog == null) {
            dialog = createDialog();
        }

        Window window = dialog.getWindow();

        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            int[] position = new int[2];
            anchor.getLocationOnScreen(position);

            // x is the anchor's left edge, kept at least 6dp from the screen edge. In
            // right-to-left layouts it becomes the content width instead.
            int x = Math.max(position[0], ColorUtils2.dp2px(context, 6.0F));

            if (DeviceUtils.isRtl(context)) {
                x = width;
            }

            int y = position[1];
            // Open above the anchor when it lies in the lower half of the content
            boolean bottom = (y > (height >> 1));
            int gravity;

            // When opening upward, gravity is BOTTOM and y becomes the distance from the content's
            // bottom to the anchor's top; downward, gravity is TOP and y is the anchor's bottom
            // edge. With height 2000, an anchor at 1500 gives y 500, and one at 300 with height
            // 100 gives y 400.
            if (bottom) {
                gravity = 80;
                y = height - y;
            } else {
                y += anchor.getHeight();
                gravity = 48;
            }

            // Anchor positions are screen coordinates while height belongs to the content area, so
            // the content's top offset is added when opening upward and subtracted when opening
            // downward. With offset 80, the downward 400 becomes 320.
            if (offset > 0) {
                if (bottom) {
                    y += offset;
                } else {
                    y -= offset;
                }
            }

            // On API 30 and later with insets handling on, y loses the system bar inset on its
            // gravity side while the status bar is visible. When the status bar is hidden, API 35
            // and later adjust only downward popups by the top inset, and lower levels adjust only
            // upward ones by the bottom inset.
            if (InsetsConfig.enabled && Build.VERSION.SDK_INT >= 30) {
                WindowManager wm = (WindowManager) context.getSystemService(WindowManager.class);
                if (wm != null) {
                    WindowMetrics metrics = wm.getCurrentWindowMetrics();
                    WindowInsets insets = metrics.getWindowInsets();
                    boolean statusVisible = insets.isVisible(WindowInsets.Type.statusBars());
                    Insets systemBars = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

                    if (statusVisible) {
                        y -= bottom ? systemBars.bottom : systemBars.top;
                    } else {
                        if (Build.VERSION.SDK_INT >= 35) {
                            if (!bottom) {
                                y -= systemBars.top;
                            }
                        } else if (Build.VERSION.SDK_INT >= 30 && bottom) {
                            y -= systemBars.bottom;
                        }
                    }
                }
            }

            // Gravity LEFT is added so that x counts from the left edge. The window wraps its
            // content and the dim behind it is turned off.
            params.gravity = gravity | 3;
            params.x = x;
            params.y = y;
            params.height = -2;
            params.width = -2;
            params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(params);

            WindowUtils.setup(window, 2);
        }

        dialog.show();
    }

    /**
     * A single popup action. Its listener may be null, in which case a tap only closes the popup.
     */
    public static class Item {
        public final String label;
        public final View.OnClickListener listener;

        public Item(String label, View.OnClickListener listener) {
            this.label = label;
            this.listener = listener;
        }
    }
}

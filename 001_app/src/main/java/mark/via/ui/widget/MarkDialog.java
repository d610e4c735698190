/*
 * Builds and shows a custom-styled alert dialog with an optional title, an optional message and up
 * to three text buttons, configured through a chain of calls. The constructor only keeps the
 * context and the default display. builder() inflates the layout, hides every part, creates the
 * Dialog and sizes it, so it must run before any setter. Each setter records what to show and
 * fills in its text, and show() reveals only the recorded parts through setLayout(). Each button
 * wraps the caller's listener so that a click runs that listener, if there is one, and then
 * dismisses the dialog.
 */
package mark.via.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mark.via.R;

public class MarkDialog {
    private Context mContext;
    private Display display;
    private Dialog mDialog;
    private RelativeLayout mDialogLayout;
    private TextView mDialogTitle;
    private TextView mDialogMsg;
    private TextView mPositiveBtn;
    private TextView mNegativeBtn;
    private TextView mNeutralBtn;
    /**
     * These flags stay false until the matching setter runs. builder() leaves every view GONE, so
     * setLayout() relies on these flags alone to decide what becomes visible.
     */
    private boolean showTitle = false;
    private boolean showMsg = false;
    private boolean showPositiveBtn = false;
    private boolean showNegativeBtn = false;
    private boolean showNeutralBtn = false;

    public MarkDialog(Context context) {
        this.mContext = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    @SuppressWarnings("deprecation")
    public MarkDialog builder() {
        // 获取Dialog布局
        View view = LayoutInflater.from(mContext).inflate(R.layout.widget_dialog, null);

        // 获取自定义Dialog布局中的控件
        mDialogLayout = (RelativeLayout) view.findViewById(R.id.dialog_layout);
        mDialogTitle = (TextView) view.findViewById(R.id.dialog_title);
        mDialogTitle.setVisibility(View.GONE);
        mDialogMsg = (TextView) view.findViewById(R.id.dialog_msg);
        mDialogMsg.setVisibility(View.GONE);
        mPositiveBtn = (TextView) view.findViewById(R.id.dialog_btn_positive);
        mPositiveBtn.setVisibility(View.GONE);
        mNegativeBtn = (TextView) view.findViewById(R.id.dialog_btn_negative);
        mNegativeBtn.setVisibility(View.GONE);
        mNeutralBtn = (TextView) view.findViewById(R.id.dialog_btn_neutral);
        mNeutralBtn.setVisibility(View.GONE);

        // 定义Dialog布局和参数
        mDialog = new Dialog(mContext, R.style.DialogTheme);
        mDialog.setContentView(view);

        // 调整dialog背景大小
        int mWidth = display.getWidth();
        int mHeight = display.getHeight();
        // The width is five sixths of the shorter screen side, so the dialog is equally wide in
        // either orientation. The division runs first and truncates: a 1080 by 1920 screen gives
        // 1080 / 6 = 180, times 5 = 900 pixels, and a 1920 by 1080 screen also gives 900.
        if (mWidth >= mHeight) {
            // 横屏
            mWidth = mHeight / 6 * 5;
        } else {
            // 竖屏
            mWidth = mWidth / 6 * 5;
        }
        // Only the width is fixed here; the height wraps the content, so it grows with the title,
        // message and buttons that end up visible.
        mDialogLayout.setLayoutParams(new FrameLayout.LayoutParams(mWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 设置弹窗动画
        mDialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        return this;
    }

    public MarkDialog setTitle(String title) {
        showTitle = true;
        mDialogTitle.setText(title);
        return this;
    }

    public MarkDialog setMessage(String msg) {
        showMsg = true;
        mDialogMsg.setText(msg);
        return this;
    }

    public MarkDialog setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public MarkDialog setCanceledOnTouchOutside(boolean cancelable) {
        mDialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    /**
     * The listener may be null, and the click then just dismisses the dialog. Calling this again
     * replaces both the text and the listener.
     */
    public MarkDialog setPositiveButton(String text,
                                        final View.OnClickListener listener) {
        showPositiveBtn = true;
        mPositiveBtn.setText(text);
        mPositiveBtn.setOnClickListener(new PositiveListener(listener));
        return this;
    }

    public MarkDialog setNegativeButton(String text,
                                        final View.OnClickListener listener) {
        showNegativeBtn = true;
        mNegativeBtn.setText(text);
        mNegativeBtn.setOnClickListener(new NegativeListener(listener));
        return this;
    }

    public MarkDialog setNeutralButton(String text,
                                       final View.OnClickListener listener) {
        showNeutralBtn = true;
        mNeutralBtn.setText(text);
        mNeutralBtn.setOnClickListener(new NeutralListener(listener));
        return this;
    }

    private void setLayout() {
        if (showTitle) {
            mDialogTitle.setVisibility(View.VISIBLE);
        }

        if (showMsg) {
            mDialogMsg.setVisibility(View.VISIBLE);
        }

        // With no button configured, a default OK positive button with no listener is added, so a
        // click can always close the dialog. This check must run before the positive-button
        // visibility step, because the default button is what sets showPositiveBtn.
        if (!showPositiveBtn && !showNegativeBtn && !showNeutralBtn) {
            setPositiveButton(mContext.getString(android.R.string.ok), null);
        }

        if (showNegativeBtn) {
            mNegativeBtn.setVisibility(View.VISIBLE);
        }

        if (showNeutralBtn) {
            mNeutralBtn.setVisibility(View.VISIBLE);
        }

        if (showPositiveBtn) {
            mPositiveBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Visibility is applied only here. A setter called after show() changes the text, but a part
     * that was hidden stays hidden until show() runs again.
     */
    public void show() {
        setLayout();
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    /**
     * The caller's listener runs first and the dismiss follows, so the dialog is still showing
     * during the callback. NegativeListener and NeutralListener below behave the same way.
     */
    class PositiveListener implements View.OnClickListener {
        private final View.OnClickListener listener;

        PositiveListener(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onClick(v);
            }
            mDialog.dismiss();
        }
    }

    class NegativeListener implements View.OnClickListener {
        private final View.OnClickListener listener;

        NegativeListener(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onClick(v);
            }
            mDialog.dismiss();
        }
    }

    class NeutralListener implements View.OnClickListener {
        private final View.OnClickListener listener;

        NeutralListener(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onClick(v);
            }
            mDialog.dismiss();
        }
    }
}

/*
 * Shows a custom-styled dialog that holds only an optional title and an optional message and has
 * no buttons. builder() must be called before the setters, because it inflates the layout, hides
 * both text views, creates the Dialog and sizes it. show() reveals whichever text views were set.
 * Nothing inside the dialog closes it, so the caller ends it with dismiss(), or the user cancels
 * it unless setCancelable(false) was called.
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

public class MarkProgressDialog {
    private Context mContext;
    private Display display;
    private Dialog mDialog;
    private RelativeLayout mDialogLayout;
    private TextView mDialogTitle;
    private TextView mDialogMsg;
    private boolean showTitle = false;
    private boolean showMsg = false;

    public MarkProgressDialog(Context context) {
        this.mContext = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    @SuppressWarnings("deprecation")
    public MarkProgressDialog builder() {
        // 获取Dialog布局
        View view = LayoutInflater.from(mContext).inflate(R.layout.widget_progress_dialog, null);

        // 获取自定义Dialog布局中的控件
        mDialogLayout = (RelativeLayout) view.findViewById(R.id.dialog_layout);
        mDialogTitle = (TextView) view.findViewById(R.id.dialog_title);
        mDialogTitle.setVisibility(View.GONE);
        mDialogMsg = (TextView) view.findViewById(R.id.dialog_msg);
        mDialogMsg.setVisibility(View.GONE);

        // 定义Dialog布局和参数
        mDialog = new Dialog(mContext, R.style.DialogTheme);
        mDialog.setContentView(view);

        // 调整dialog背景大小
        int mWidth = display.getWidth();
        int mHeight = display.getHeight();
        // The width is five sixths of the shorter screen side: 1080 by 1920 gives 1080 / 6 = 180,
        // times 5 = 900 pixels.
        if (mWidth >= mHeight) {
            // 横屏
            mWidth = mHeight / 6 * 5;
        } else {
            // 竖屏
            mWidth = mWidth / 6 * 5;
        }
        mDialogLayout.setLayoutParams(new FrameLayout.LayoutParams(mWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 设置弹窗动画
        mDialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        return this;
    }

    public MarkProgressDialog setTitle(String title) {
        showTitle = true;
        mDialogTitle.setText(title);
        return this;
    }

    public MarkProgressDialog setMessage(String msg) {
        showMsg = true;
        mDialogMsg.setText(msg);
        return this;
    }

    /**
     * Passing false makes back presses and outside touches leave the dialog open, so only
     * dismiss() closes it.
     */
    public MarkProgressDialog setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public MarkProgressDialog setCanceledOnTouchOutside(boolean cancelable) {
        mDialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    /**
     * This step only turns views on. If neither setter ran, neither text view is shown.
     */
    private void setLayout() {
        if (showTitle) {
            mDialogTitle.setVisibility(View.VISIBLE);
        }

        if (showMsg) {
            mDialogMsg.setVisibility(View.VISIBLE);
        }
    }

    public void show() {
        setLayout();
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}

/*
 * Builds a dialog for editing a title and a message, each as a labelled text field, with an
 * optional heading, positive and negative buttons, and a copy control for the message. builder()
 * must run before the setters, because it inflates the layout, hides every part and creates the
 * Dialog. show() then reveals only what the setters recorded. The positive button hands both field
 * contents to an OnCustomDialogListener, and the negative button takes a plain click listener.
 * Both buttons dismiss the dialog after their callback.
 */
package mark.via.ui.widget;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mark.via.R;
import mark.via.util.Utils;

public class MarkEditDialog {
    private Context mContext;
    private Display display;
    private Dialog mDialog;
    private RelativeLayout mDialogLayout;
    private TextView mDialogTitle;
    private EditText mDialogTitleEdit;
    private EditText mDialogMsgEdit;
    private TextView mDialogTitleHint;
    private TextView mDialogMsgHint;
    private TextView mPositiveBtn;
    private TextView mNegativeBtn;
    private ImageView mCopyMsg;
    /**
     * Each flag is set only by its setter and is read in setLayout(). showInputTitle and
     * showInputMsg each reveal a label together with its field.
     */
    private boolean showTitle = false;
    private boolean showInputTitle = false;
    private boolean showInputMsg = false;
    private boolean showPositiveBtn = false;
    private boolean showNegativeBtn = false;

    public MarkEditDialog(Context context) {
        this.mContext = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    @SuppressWarnings("deprecation")
    public MarkEditDialog builder() {
        // 获取Dialog布局
        View view = LayoutInflater.from(mContext).inflate(R.layout.widget_edit_dialog, null);

        // 获取自定义Dialog布局中的控件
        mDialogLayout = (RelativeLayout) view.findViewById(R.id.dialog_layout);
        mDialogTitle = (TextView) view.findViewById(R.id.dialog_title);
        mDialogTitle.setVisibility(View.GONE);
        mDialogTitleHint = (TextView) view.findViewById(R.id.dialog_title_hint);
        mDialogTitleHint.setVisibility(View.GONE);
        mDialogMsgHint = (TextView) view.findViewById(R.id.dialog_msg_hint);
        mDialogMsgHint.setVisibility(View.GONE);

        mDialogTitleEdit = (EditText) view.findViewById(R.id.dialog_title_edit);
        mDialogTitleEdit.setVisibility(View.GONE);
        mDialogMsgEdit = (EditText) view.findViewById(R.id.dialog_msg_edit);
        mDialogMsgEdit.setVisibility(View.GONE);

        mPositiveBtn = (TextView) view.findViewById(R.id.dialog_btn_positive);
        mPositiveBtn.setVisibility(View.GONE);
        mCopyMsg = (ImageView) view.findViewById(R.id.dialog_copy_msg);
        mCopyMsg.setVisibility(View.GONE);
        mNegativeBtn = (TextView) view.findViewById(R.id.dialog_btn_negative);
        mNegativeBtn.setVisibility(View.GONE);

        // 定义Dialog布局和参数
        mDialog = new Dialog(mContext, R.style.DialogTheme);
        mDialog.setContentView(view);

        // 调整dialog背景大小
        int mWidth = display.getWidth();
        int mHeight = display.getHeight();
        // The width is five sixths of the shorter screen side, the same in either orientation. For
        // example, 1080 by 1920 gives 1080 / 6 = 180, times 5 = 900 pixels.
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

    public MarkEditDialog setTitle(String title) {
        showTitle = true;
        mDialogTitle.setText(title);
        return this;
    }

    /**
     * The first argument becomes the label above the field, and the second pre-fills the editable
     * title text.
     */
    public MarkEditDialog setTitleHint(String titleHint, String title) {
        showInputTitle = true;
        mDialogTitleHint.setText(titleHint);
        mDialogTitleEdit.setText(title);
        return this;
    }

    /**
     * Marks the message field for display. setLayout() shows the copy icon and attaches its click
     * action only in this case.
     */
    public MarkEditDialog setMsgHint(String msgHint, String msg) {
        showInputMsg = true;
        mDialogMsgHint.setText(msgHint);
        mDialogMsgEdit.setText(msg);
        return this;
    }

    public MarkEditDialog setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public MarkEditDialog setCanceledOnTouchOutside(boolean cancelable) {
        mDialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    /**
     * Returns the field's current text even when the field was never shown. getInputMsg() works
     * the same way for the message field.
     */
    public String getInputTitle() {
        return mDialogTitleEdit.getText().toString();
    }

    public String getInputMsg() {
        return mDialogMsgEdit.getText().toString();
    }

    /**
     * The listener may be null, and the button then only dismisses the dialog. The listener
     * receives the field texts rather than the clicked view.
     */
    public MarkEditDialog setPositiveButton(String text, OnCustomDialogListener listener) {
        showPositiveBtn = true;
        mPositiveBtn.setText(text);
        mPositiveBtn.setOnClickListener(new PositiveListener(listener));
        return this;
    }

    public MarkEditDialog setNegativeButton(String text, final View.OnClickListener listener) {
        showNegativeBtn = true;
        mNegativeBtn.setText(text);
        mNegativeBtn.setOnClickListener(new NegativeListener(listener));
        return this;
    }

    private void setLayout() {
        if (showTitle) {
            mDialogTitle.setVisibility(View.VISIBLE);
        }

        if (showInputTitle) {
            mDialogTitleEdit.setVisibility(View.VISIBLE);
            mDialogTitleHint.setVisibility(View.VISIBLE);
        }

        if (showInputMsg) {
            mDialogMsgEdit.setVisibility(View.VISIBLE);
            mDialogMsgHint.setVisibility(View.VISIBLE);
            mCopyMsg.setVisibility(View.VISIBLE);
            // The copy action is attached only together with making the icon visible, so the icon
            // copies only when the message field is in use.
            mCopyMsg.setOnClickListener(new CopyMsgListener());
        }

        // With neither button configured, a default OK positive button with no listener is added.
        // This step must come before the positive visibility check, because it is what sets
        // showPositiveBtn.
        if (!showPositiveBtn && !showNegativeBtn) {
            setPositiveButton(mContext.getString(android.R.string.ok), null);
        }

        if (showNegativeBtn) {
            mNegativeBtn.setVisibility(View.VISIBLE);
        }

        if (showPositiveBtn) {
            mPositiveBtn.setVisibility(View.VISIBLE);
        }
    }

    public void show() {
        setLayout();
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    class PositiveListener implements View.OnClickListener {
        private final OnCustomDialogListener listener;

        PositiveListener(OnCustomDialogListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // String.valueOf turns each field's Editable into a String. Both fields are read
                // even if one was never shown, so the callback then receives that hidden field's
                // text.
                listener.back(String.valueOf(mDialogTitleEdit.getText()), String.valueOf(mDialogMsgEdit.getText()));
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

    class CopyMsgListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip has no label and holds the message field's text at the moment of the click.
            // The toast that follows confirms the copy.
            ClipData clip = ClipData.newPlainText(null, mDialogMsgEdit.getText());
            clipboard.setPrimaryClip(clip);
            Utils.showToast(mContext, mContext.getResources().getString(R.string.toast_copy_successful));
        }
    }

    /**
     * Called with the title and message field contents when the positive button is clicked, just
     * before the dialog is dismissed.
     */
    public interface OnCustomDialogListener {
        public void back(String title, String msg);
    }
}

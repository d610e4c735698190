/*
 * Shows a dialog that lists the items of a string array as radio buttons, with one item
 * preselected, and closes as soon as the user picks an item. builder() must run first, then
 * setSingleChoiceItems() fills the group, and show() reveals the title if one was set. Picking a
 * different item reaches the caller through the group's checked-change listener. Tapping the item
 * that is already checked causes no change, so each button's click handler forwards that case
 * itself. In both cases the wrapper calls the caller's listener and then dismisses the dialog.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mark.via.R;

public class MarkRadioDialog {
    private Context mContext;
    private Display display;
    private Dialog mDialog;
    private RelativeLayout mDialogLayout;
    private TextView mDialogTitle;
    private View mView;
    private boolean showTitle = false;
    private RadioGroup mRadioGroup;

    public MarkRadioDialog(Context context) {
        this.mContext = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    @SuppressWarnings("deprecation")
    public MarkRadioDialog builder() {
        // 获取Dialog布局
        mView = LayoutInflater.from(mContext).inflate(R.layout.widget_radio_dialog, null);

        // 获取自定义Dialog布局中的控件
        mDialogLayout = (RelativeLayout) mView.findViewById(R.id.dialog_layout);
        mDialogTitle = (TextView) mView.findViewById(R.id.dialog_title);
        mRadioGroup = (RadioGroup) mView.findViewById(R.id.dialog_radio);

        mDialogTitle.setVisibility(View.GONE);

        // 定义Dialog布局和参数
        mDialog = new Dialog(mContext, R.style.DialogTheme);
        mDialog.setContentView(mView);

        // 调整dialog背景大小
        int mWidth = display.getWidth();
        int mHeight = display.getHeight();
        // This dialog uses five eighths of the shorter side, which makes it narrower than the
        // other dialogs: a width of 1080 gives 1080 / 8 = 135, times 5 = 675 pixels.
        if (mWidth >= mHeight) {
            // 横屏
            mWidth = mHeight / 8 * 5;
        } else {
            // 竖屏
            mWidth = mWidth / 8 * 5;
        }
        mDialogLayout.setLayoutParams(new FrameLayout.LayoutParams(mWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 设置弹窗动画
        mDialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        return this;
    }

    public MarkRadioDialog setTitle(String title) {
        showTitle = true;
        mDialogTitle.setText(title);
        return this;
    }

    public MarkRadioDialog setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public MarkRadioDialog setCanceledOnTouchOutside(boolean cancelable) {
        mDialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    /**
     * The items argument is a string-array resource id. Each button's id is its index in that
     * array, so the checkedId the caller receives is an item position, and checkedItem must be
     * such an index.
     */
    public MarkRadioDialog setSingleChoiceItems(int items, int checkedItem, final RadioGroup.OnCheckedChangeListener listener) {
        String[] strings = mContext.getResources().getStringArray(items);
        final CheckedChangeListener checkedListener = new CheckedChangeListener(listener);
        for (int i = 0; i < strings.length; i++) {
            RadioButton radioBtn = (RadioButton) LayoutInflater.from(mContext).inflate(R.layout.widget_radio, null);
            radioBtn.setText(strings[i]);
            radioBtn.setId(i);
            radioBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Still showing means no checked change happened, i.e. the item was already checked.
                    if (mDialog.isShowing()) {
                        checkedListener.onCheckedChanged(mRadioGroup, v.getId());
                    }
                }
            });
            mRadioGroup.addView(radioBtn, RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        }
        // The preselection is applied before the listener is registered, so it neither calls the
        // caller's listener nor dismisses the dialog.
        mRadioGroup.check(checkedItem);
        mRadioGroup.setOnCheckedChangeListener(checkedListener);
        return this;
    }

    private void setLayout() {
        if (showTitle) {
            mDialogTitle.setVisibility(View.VISIBLE);
        }
    }

    public void show() {
        setLayout();
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    /**
     * Forwards the selection to the caller's listener, if there is one, and then closes the
     * dialog, so any pick ends the dialog whether it came from a change or from a repeated tap.
     */
    class CheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
        private final RadioGroup.OnCheckedChangeListener listener;

        CheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (listener != null) {
                listener.onCheckedChanged(group, checkedId);
            }
            mDialog.dismiss();
        }
    }
}

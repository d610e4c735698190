package items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import adapter.BaseBinder;
import holder.BaseViewHolder;
import recycler.ListItemView;

/** Binds a {@link CheckItem} to a row with a check box. The row's listener changes the item; the CheckBox only shows its state. */
public class CheckItemBinder extends BaseBinder<CheckItem, BaseViewHolder> {

    private static final int WIDGET_ID = View.generateViewId();

    public CheckItemBinder() {
    }

    public CheckItemBinder(OnItemClickListener<CheckItem> listener) {
        super(listener);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
        ListItemView view = new ListItemView(context);
        CompoundButton widget = createWidget(context);
        widget.setId(WIDGET_ID);
        widget.setClickable(false);
        widget.setFocusable(false);
        view.addView(widget, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, CheckItem item) {
        bindListeners(holder, item);
        holder.setText(ListItemView.TITLE, item.getTitle());
        ((CompoundButton) holder.getView(WIDGET_ID)).setChecked(item.isChecked());
    }

    /** The state widget at the row's end; a check box here. */
    protected CompoundButton createWidget(Context context) {
        return new CheckBox(context);
    }
}

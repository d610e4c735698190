package items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import adapter.BaseBinder;
import holder.BaseViewHolder;
import recycler.ListItemView;

/** Binds a {@link ChoiceItem} to a row with a radio button. The row's listener changes the item; the RadioButton only shows its state. */
public class ChoiceItemBinder extends BaseBinder<ChoiceItem, BaseViewHolder> {

    private static final int WIDGET_ID = View.generateViewId();

    public ChoiceItemBinder() {
    }

    public ChoiceItemBinder(OnItemClickListener<ChoiceItem> listener) {
        super(listener);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
        ListItemView view = new ListItemView(context);
        RadioButton widget = new RadioButton(context);
        widget.setId(WIDGET_ID);
        widget.setClickable(false);
        widget.setFocusable(false);
        view.addView(widget, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, ChoiceItem item) {
        bindListeners(holder, item);
        holder.setText(ListItemView.TITLE, item.getTitle());
        ((RadioButton) holder.getView(WIDGET_ID)).setChecked(item.isChecked());
    }
}

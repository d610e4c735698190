/*
 * Builds a ListItemView with a Switch added to it. Each bind copies the SwitchItem's title,
 * summary, checked state and enabled state onto the row.
 */
package items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import adapter.BaseBinder;
import holder.BaseViewHolder;
import recycler.ListItemView;

/** Binds a {@link SwitchItem} to a row with a switch. The row's listener changes the item; the Switch only shows its state. */
public class SwitchBinder extends BaseBinder<SwitchItem, BaseViewHolder> {

    /**
     * Generated once and shared by all rows of this binder, so getView finds the switch in any
     * holder it created.
     */
    private static final int WIDGET_ID = View.generateViewId();

    public SwitchBinder() {
    }

    public SwitchBinder(OnItemClickListener<SwitchItem> listener) {
        super(listener);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
        ListItemView view = new ListItemView(context);
        Switch widget = new Switch(context);
        widget.setId(WIDGET_ID);
        // The switch takes no clicks and no focus, so a tap lands on the row. Its shown state
        // changes only when the item changes and the row is bound again.
        widget.setClickable(false);
        widget.setFocusable(false);
        view.addView(widget, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, SwitchItem item) {
        bindListeners(holder, item);
        holder.setText(ListItemView.TITLE, item.getTitle());
        holder.setText(ListItemView.SUMMARY, item.getSummary());
        ((Switch) holder.getView(WIDGET_ID)).setChecked(item.isChecked());
        // Set on every bind so a recycled row drops the previous item's state. Disabled rows are
        // shown at half opacity.
        holder.itemView.setEnabled(item.isEnabled());
        holder.itemView.setAlpha(item.isEnabled() ? 1f : 0.5f);
    }
}

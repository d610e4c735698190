/*
 * Builds and binds the manager's script rows. Each row is a ListItemView with a Switch added under
 * a shared id. Binding fills the title and summary, dims the row and reports switch flips to the
 * one listener set from outside.
 */
package app.userscript2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import adapter.BaseBinder;

import holder.BaseViewHolder;

import recycler.ListItemView;

/**
 * A script row: name, version, and a switch that turns the script on or off. The row is dimmed
 * while scripts are off globally.
 */
public class ScriptItemBinder extends BaseBinder<ScriptItem, BaseViewHolder> {
    /**
     * Made once when the class loads and shared by every row, so getView can find the switch in
     * any holder.
     */
    public static final int SWITCH_ID = View.generateViewId();

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View view, int position, boolean checked, ScriptItem item);
    }

    private OnCheckedChangeListener checkedChangeListener;

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
        ListItemView view = new ListItemView(context);
        Switch widget = new Switch(context);
        widget.setId(SWITCH_ID);
        view.addView(widget, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, ScriptItem item) {
        bindListeners(holder, item);
        holder.setText(ListItemView.TITLE, item.getScript().getName());
        holder.setText(ListItemView.SUMMARY, item.getScript().getVersion());
        // A script's own switch still shows its state while scripts are off globally; only the
        // row's opacity changes.
        holder.itemView.setAlpha(item.isGlobalEnabled() ? 1f : 0.5f);
        Switch widget = holder.getView(SWITCH_ID);
        // A recycled row still holds the previous item's listener; clearing it first keeps
        // setChecked from reporting a flip for that old item.
        widget.setOnCheckedChangeListener(null);
        widget.setChecked(item.getScript().isEnabled());
        widget.setOnCheckedChangeListener((button, checked) -> {
            if (checkedChangeListener != null) {
                // The position is read at flip time, not bind time, so it follows moves. The item
                // is the one captured at bind time.
                checkedChangeListener.onCheckedChanged(button, holder.getBindingAdapterPosition(), checked, item);
            }
        });
    }
}

/*
 * Creates list rows and fills each one with a login's user name and URL. The row is coloured when
 * the selection state given beforehand marks its adapter position, and when no selection is set no
 * row is marked.
 */
package picker;

import android.content.Context;
import android.view.ViewGroup;

import adapter.BaseBinder;
import mark.via.R;
import holder.BaseViewHolder;
import recycler.ListItemView;
import storage.PasswordEntry;
import unnamed.SelectionState;

/**
 * Binds a saved login to a row: the user name over the page URL, marked while selected.
 */
public class PasswordBinder extends BaseBinder<PasswordEntry, BaseViewHolder> {
    private SelectionState selection;

    public void setSelection(SelectionState selection) {
        this.selection = selection;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
        return new BaseViewHolder(new ListItemView(context));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, PasswordEntry item) {
        bindListeners(holder, item);
        holder.setText(ListItemView.TITLE, item.getUsername());
        holder.setText(ListItemView.SUMMARY, item.getUrl());
        // Uses the position at bind time. Writing 0 clears any colour a recycled row kept from a
        // selected entry.
        boolean selected = selection != null && selection.isSelected(holder.getBindingAdapterPosition());
        holder.itemView.setBackgroundColor(selected ? holder.getContext().getColor(R.color.pass_selected) : 0);
    }
}

/*
 * Binds a placeholder row. It calls bindListeners with the holder and item, then puts the key into
 * ListItemView's TITLE and the description into SUMMARY.
 */
package items;

import android.content.Context;
import android.view.ViewGroup;

import adapter.BaseBinder;
import holder.BaseViewHolder;
import recycler.ListItemView;

/** Binds a {@link PlaceholderItem}: the placeholder over its description. */
public class PlaceholderBinder extends BaseBinder<PlaceholderItem, BaseViewHolder> {

    @Override
    public BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
        return new BaseViewHolder(new ListItemView(context));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, PlaceholderItem item) {
        bindListeners(holder, item);
        holder.setText(ListItemView.TITLE, item.getKey());
        holder.setText(ListItemView.SUMMARY, item.getDescription());
    }
}

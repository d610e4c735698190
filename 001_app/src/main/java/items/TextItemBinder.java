/*
 * Calls bindListeners, then shows a TextItem's text as the title of a ListItemView. No summary is
 * set.
 */
package items;

import android.content.Context;
import android.view.ViewGroup;

import adapter.BaseBinder;
import holder.BaseViewHolder;
import recycler.ListItemView;

/** Binds a {@link TextItem} to a one-line row. */
public class TextItemBinder extends BaseBinder<TextItem, BaseViewHolder> {

    @Override
    public BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
        return new BaseViewHolder(new ListItemView(context));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, TextItem item) {
        bindListeners(holder, item);
        holder.setText(ListItemView.TITLE, item.getText());
    }
}

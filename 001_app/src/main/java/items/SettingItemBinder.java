/*
 * Fills a ListItemView with a setting's title and summary and shows whether the setting is
 * enabled.
 */
package items;

import android.content.Context;
import android.view.ViewGroup;

import adapter.BaseBinder;
import holder.BaseViewHolder;
import recycler.ListItemView;

/** Binds a {@link SettingItem} to a title and summary row. */
public class SettingItemBinder extends BaseBinder<SettingItem, BaseViewHolder> {

    public SettingItemBinder() {
    }

    public SettingItemBinder(OnItemClickListener<SettingItem> listener) {
        super(listener);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
        return new BaseViewHolder(new ListItemView(context));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, SettingItem item) {
        bindListeners(holder, item);
        holder.setText(ListItemView.TITLE, item.getTitle());
        holder.setText(ListItemView.SUMMARY, item.getSummary());
        // Enabled state and alpha are set on every bind, in both directions, so a recycled row
        // that showed a disabled item does not stay dimmed. A disabled row is drawn at half
        // opacity.
        holder.itemView.setEnabled(item.isEnabled());
        holder.itemView.setAlpha(item.isEnabled() ? 1f : 0.5f);
    }
}

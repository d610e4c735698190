/*
 * Binds OpenAppItem entries as rows of open-with choices, each showing the app icon and label,
 * with item listeners set up through the base binder.
 */
package mark.via.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutIds;
import app.resources.MenuIds;

import adapter.BaseBinder;

import holder.BaseViewHolder;

import theme.ViewSkinner;

public class OpenWithAdapter extends BaseBinder {

    public OpenWithAdapter(BaseBinder.OnItemClickListener manager) {
        super(manager);
    }

    @Override
    public long getItemId(Object task) {
        // Row ids come from each item's key, so items meant to be told apart need distinct keys.
        return itemIdOf((OpenAppItem) task);
    }

    public long itemIdOf(OpenAppItem response) {
        return response.getKey();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object value) {
        bindItemDetails((BaseViewHolder) holder, (OpenAppItem) value);
    }

    public void bindItemDetails(BaseViewHolder holder, OpenAppItem item) {
        super.bindListeners(holder, item);
        holder.setImageDrawable(MenuIds.OPEN_APP_ICON, item.getIcon());
        holder.setText(MenuIds.OPEN_APP_LABEL, item.getLabel());
        // The label's text style is applied again on every bind, after its text is set.
        ViewSkinner.applyTextStyle((TextView) holder.getView(MenuIds.OPEN_APP_LABEL));
    }

    @Override
    public BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context)
                .inflate(LayoutIds.OPEN_APP_ITEM, parent, false);
        return new BaseViewHolder(view);
    }
}

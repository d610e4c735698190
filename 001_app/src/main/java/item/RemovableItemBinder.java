/*
 * Builds a list row for a plain String by adding a delete icon to a ListItemView. Each bind sets
 * the title and wires the icon's click to the registered OnRemoveListener, passing the row's
 * current adapter position. The listener field is read at click time, so a listener set after
 * binding still gets the clicks.
 */
package item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import adapter.BaseBinder;
import holder.BaseViewHolder;
import icons.IconLoader;
import mark.via.R;
import recycler.ListItemView;

/** Binds a String row with a remove button; the button reports the row to the listener. */
public class RemovableItemBinder extends BaseBinder<String, BaseViewHolder> {
    public interface OnRemoveListener {
        void onRemove(View v, String item, int pos);
    }

    /**
     * Generated once per process and shared by every row, so getView(REMOVE_ID) finds the icon in
     * any holder this binder created.
     */
    private static final int REMOVE_ID = View.generateViewId();
    private OnRemoveListener onRemoveListener;

    public void setOnRemoveListener(OnRemoveListener listener) {
        onRemoveListener = listener;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
        ListItemView view = new ListItemView(context);
        ImageView remove = new ImageView(context);
        remove.setId(REMOVE_ID);
        remove.setImageDrawable(IconLoader.load(context, R.drawable.ic_delete, R.attr.text_color));
        remove.setContentDescription(context.getString(R.string.delete));
        view.addView(remove, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, String item) {
        bindListeners(holder, item);
        holder.setText(ListItemView.TITLE, item);
        holder.getView(REMOVE_ID).setOnClickListener(v -> {
            // The position is read at click time rather than at bind, because rows above may have
            // been added or removed since. NO_POSITION, meaning the holder is no longer tied to an
            // adapter position, drops the click.
            int pos = holder.getBindingAdapterPosition();
            if (onRemoveListener != null && pos != androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
                onRemoveListener.onRemove(v, item, pos);
            }
        });
    }
}

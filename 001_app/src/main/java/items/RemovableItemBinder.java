package items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import adapter.BaseBinder;
import holder.BaseViewHolder;
import recycler.ListItemView;

/** Binds a String to a row with a remove button, which reports the row to the listener. */
public class RemovableItemBinder extends BaseBinder<String, BaseViewHolder> {

    public interface OnRemoveListener {
        void onRemove(View view, String item, int position);
    }

    private static final int REMOVE_ID = View.generateViewId();

    public OnRemoveListener onRemoveListener;

    public void setOnRemoveListener(OnRemoveListener listener) {
        this.onRemoveListener = listener;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
        ListItemView view = new ListItemView(context);
        ImageButton remove = new ImageButton(context);
        remove.setId(REMOVE_ID);
        remove.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        remove.setBackground(null);
        remove.setContentDescription(context.getString(mark.via.R.string.lists_remove));
        view.addView(remove);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, String item) {
        bindListeners(holder, item);
        holder.setText(ListItemView.TITLE, item);
        holder.getView(REMOVE_ID).setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (onRemoveListener != null && position != RecyclerView.NO_POSITION) {
                onRemoveListener.onRemove(v, item, position);
            }
        });
    }
}

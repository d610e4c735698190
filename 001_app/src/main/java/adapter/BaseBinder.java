package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import holder.BaseViewHolder;

/**
 * Creates and binds the rows of one item class for {@link ListAdapter}. A subclass builds its row
 * in onCreateViewHolder, or only its view in onCreateItemView, and fills it in onBindViewHolder or
 * onBindItem. The default bind wires the item click and long-click listeners to the row.
 */
public abstract class BaseBinder<T, VH extends RecyclerView.ViewHolder> {

    public interface OnItemClickListener<T> {
        void onItemClick(View view, int position, T item);
    }

    public interface OnItemLongClickListener<T> {
        boolean onItemLongClick(View view, int position, T item);
    }

    public OnItemClickListener<T> onItemClickListener;
    public OnItemLongClickListener<T> onItemLongClickListener;

    public BaseBinder() {
    }

    public BaseBinder(OnItemClickListener<T> listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.onItemClickListener = listener;
    }

    public void setListener(OnItemClickListener<T> listener) {
        setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(OnItemLongClickListener<T> listener) {
        this.onItemLongClickListener = listener;
    }

    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(Context context, ViewGroup parent) {
        return (VH) new BaseViewHolder(onCreateItemView(parent));
    }

    public View onCreateItemView(ViewGroup parent) {
        throw new UnsupportedOperationException(getClass().getName() + " creates no row view");
    }

    public void onBindViewHolder(VH holder, T item) {
        bindListeners(holder, item);
        onBindItem(holder, item, holder.getBindingAdapterPosition());
    }

    public void onBindViewHolder(VH holder, T item, List<Object> payloads) {
        onBindViewHolder(holder, item);
    }

    public void onBindItem(VH holder, T item, int position) {
    }

    /** Called first by a subclass's bind with payloads, before it refreshes part of the row. */
    public void onBindPayloads(VH holder, T item, List<Object> payloads) {
    }

    public long getItemId(T item) {
        return RecyclerView.NO_ID;
    }

    /** Points the row's click and long click at the listeners, read when the row is touched. */
    public void bindListeners(VH holder, T item) {
        View view = holder.itemView;
        view.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(v, position, item);
            }
        });
        view.setOnLongClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                    && onItemLongClickListener.onItemLongClick(v, position, item);
        });
        view.setLongClickable(onItemLongClickListener != null);
    }
}

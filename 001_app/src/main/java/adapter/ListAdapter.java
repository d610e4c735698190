/*
 * Maps each item to a view type that is the index of its class's binder, then lets that binder
 * create, bind and give ids for the row. A binder must be registered before the list holds items
 * of its class, or finding that row's type throws.
 */
package adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a plain list whose rows are made by the binder registered for each
 * item's class. The list is kept as given, so changes to it show after a notify call.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // classes and binders are parallel lists: one index is at once a class, its binder and the
    // view type.
    private final List<Class<?>> classes = new ArrayList<>();
    private final List<BaseBinder> binders = new ArrayList<>();
    private List items;

    public ListAdapter(List items) {
        this.items = items;
    }

    /** A class registered again gets the new binder. */
    public void register(Class<?> cls, BaseBinder binder) {
        // Replacing in place keeps the index, so view types already handed out still point at the
        // right binder.
        int index = classes.indexOf(cls);
        if (index >= 0) {
            binders.set(index, binder);
        } else {
            classes.add(cls);
            binders.add(binder);
        }
    }

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public void notifyAllChanged() {
        notifyDataSetChanged();
    }

    public void notifyItemUpdated(int position) {
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An exact class match wins; otherwise the first registered supertype, in registration
        // order, is used. Example: with Object registered first and String later, a String still
        // gets String's index because the exact check runs first.
        Class<?> cls = items.get(position).getClass();
        int index = classes.indexOf(cls);
        if (index >= 0) {
            return index;
        }
        for (int i = 0; i < classes.size(); i++) {
            if (classes.get(i).isAssignableFrom(cls)) {
                return i;
            }
        }
        throw new IllegalStateException("No binder registered for " + cls.getName());
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the binder of the item's type, which by default gives
        // RecyclerView.NO_ID.
        return binders.get(getItemViewType(position)).getItemId(items.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return binders.get(viewType).onCreateViewHolder(parent.getContext(), parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's own view type picks the binder, so the binder that created the row also
        // binds it.
        binders.get(holder.getItemViewType()).onBindViewHolder(holder, items.get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // The payloads go to the binder, whose default bind ignores them and does a full bind.
        binders.get(holder.getItemViewType()).onBindViewHolder(holder, items.get(position), payloads);
    }
}

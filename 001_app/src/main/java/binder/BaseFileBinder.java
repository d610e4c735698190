package binder;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import adapter.BaseBinder;

import history.FileRecord;

import holder.BaseViewHolder;

import recycler.ListItemView;

/**
 * Binds file rows: a subclass makes the row in createViewHolder and fills it in bindViewHolder,
 * starting from bindCommon.
 */
public abstract class BaseFileBinder extends BaseBinder<Object, RecyclerView.ViewHolder> {

    public abstract RecyclerView.ViewHolder createViewHolder(Context context, ViewGroup parent);

    public abstract void bindViewHolder(RecyclerView.ViewHolder viewHolder, Object value);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
        return createViewHolder(context, parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        bindListeners(holder, item);
        bindViewHolder(holder, item);
    }

    /** The record's title over its address. */
    public void bindCommon(BaseViewHolder holder, FileRecord record) {
        holder.setText(ListItemView.TITLE, record.getTitle());
        holder.setText(ListItemView.SUMMARY, record.getUrl());
    }
}

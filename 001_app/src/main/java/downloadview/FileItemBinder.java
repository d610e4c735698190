/*
 * Binds a FileRecord into a ListItemView row after BaseFileBinder's shared binding. The title
 * falls back to the url. The summary joins a pluralized page count with a last-viewed phrase, and
 * the image shows the record's thumbnail.
 */
package downloadview;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import binder.BaseFileBinder;

import holder.BaseViewHolder;

import history.FileRecord;

import recycler.ListItemView;

import mark.via.R;

import app.util.FileStore;
import app.util.RelativeTime;

public class FileItemBinder extends BaseFileBinder {

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Object value) {
        bindFile((BaseViewHolder) viewHolder, (FileRecord) value);
    }

    public void bindFile(BaseViewHolder viewHolder, FileRecord data) {
        super.bindCommon(viewHolder, data);
        Context context = viewHolder.getContext();
        ((TextView) viewHolder.getView(ListItemView.TITLE)).setEllipsize(TextUtils.TruncateAt.MIDDLE);

        // Without a title, show the address without its scheme.
        String name = data.getTitle();
        if (name == null || name.isEmpty()) {
            name = data.getUrl();
            // Drops everything up to and including the first "://"; a url without it is shown
            // unchanged.
            int pos = name.indexOf("://");
            if (pos >= 0) {
                name = name.substring(pos + 3);
            }
        }
        viewHolder.setText(ListItemView.TITLE, name);
        // A result of 0 selects the today string; any other value is formatted as relative time.
        long timestamp = FileStore.elapsedSince(data.getLastViewedTime());
        // The count is passed twice, once to pick the plural form and once as the format argument.
        String pages = context.getResources().getQuantityString(
                R.plurals.pages, data.getPageCount(), data.getPageCount()
        );
        String time;
        if (timestamp == 0) {
            time = context.getString(R.string.today);
        } else {
            time = context.getString(R.string.viewed, RelativeTime.formatRelativeTime(context, timestamp));
        }
        viewHolder.setText(ListItemView.SUMMARY, context.getString(R.string.format_page_and_last_viewed, pages, time));
        viewHolder.setImage(ListItemView.IMAGE, data.getThumbnail());
    }

    @Override
    public BaseViewHolder createViewHolder(Context context, ViewGroup parent) {
        View root = new ListItemView(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return new BaseViewHolder(root);
    }
}

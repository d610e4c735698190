package mark.via.common.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** A vertical list: a RecyclerView that starts with a linear layout manager and a scroll bar. */
public class ListRecyclerView extends RecyclerView {

    public ListRecyclerView(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context));
        setVerticalScrollBarEnabled(true);
    }
}

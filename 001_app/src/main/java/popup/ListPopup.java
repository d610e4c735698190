/*
 * Wraps a modal ListPopupWindow. setItems stores the labels and the click handler, and show builds
 * the adapter, anchors the popup and opens it, so items set after show appear only at the next
 * show.
 */
package popup;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

/**
 * A list of text choices shown beside a view; picking one closes it.
 */
public class ListPopup {
    private final ListPopupWindow window;
    private String[] items = new String[0];
    private AdapterView.OnItemClickListener listener;

    private ListPopup(Context context) {
        window = new ListPopupWindow(context);
        // Modal, so the popup takes focus and input while it shows.
        window.setModal(true);
    }

    public static ListPopup create(Context context) {
        return new ListPopup(context);
    }

    public ListPopup setItems(String[] items, AdapterView.OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
        return this;
    }

    public void show(View anchor) {
        window.setAdapter(new ArrayAdapter<>(anchor.getContext(), android.R.layout.simple_list_item_1, items));
        window.setAnchorView(anchor);
        window.setOnItemClickListener((parent, view, position, id) -> {
            // The popup is dismissed before the listener runs, so it is already closed when the
            // choice is handled.
            window.dismiss();
            listener.onItemClick(parent, view, position, id);
        });
        window.show();
    }
}

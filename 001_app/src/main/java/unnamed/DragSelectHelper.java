/*
 * Drag selection is armed from outside by startDragSelection, which flips the touched row and
 * makes it both the anchor and the last row. While armed, onInterceptTouchEvent claims the whole
 * gesture, so the list does not scroll under the finger. onTouchEvent then grows or shrinks the
 * range as the finger crosses rows, until lifting or cancelling disarms it and tells the listener.
 * The anchor, the last row and the state being applied are shared between these calls.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag selection in a list: once started on a row, moving the finger sets every selectable row
 * between that row and the finger to the start row's new state; near the list's top or bottom
 * edge the list scrolls.
 */
public class DragSelectHelper implements RecyclerView.OnItemTouchListener {
    public interface Listener {
        void onDragStart(boolean fromLongClick);

        void onDragEnd(boolean hasSelection);
    }

    private final DragSelectCallback callback;
    private Listener listener;
    private int edgeOffset;
    private boolean active;
    /**
     * The state written to every row inside the range: the opposite of the anchor row's state
     * before the drag.
     */
    private boolean value;
    private int start;
    private int last;
    private boolean changed;

    public DragSelectHelper(Context context, DragSelectCallback callback) {
        this.callback = callback;
    }

    public void setEdgeOffset(int edgeOffset) {
        this.edgeOffset = edgeOffset;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void startDragSelection(boolean fromLongClick, int position) {
        if (!callback.isSelectionEnabled(position)) {
            return;
        }
        active = true;
        start = last = position;
        value = !callback.isSelected(position);
        callback.setSelected(position, value);
        changed = true;
        if (listener != null) {
            listener.onDragStart(fromLongClick);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return active;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            active = false;
            if (listener != null) {
                listener.onDragEnd(changed);
            }
            changed = false;
            return;
        }
        // The sign of the offset is ignored. With an offset of 80, a move within 80 pixels of
        // either edge scrolls 20 pixels that way.
        int edge = Math.abs(edgeOffset);
        if (e.getY() < edge) {
            rv.scrollBy(0, -edge / 4);
        } else if (e.getY() > rv.getHeight() - edge) {
            rv.scrollBy(0, edge / 4);
        }
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        int position = child == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(child);
        if (position == RecyclerView.NO_POSITION || position == last) {
            return;
        }
        // Spans both the old range and the new one, so rows the finger has moved back over are set
        // again. With anchor 2, last 6 and the finger at 4, rows 2 to 4 get value and rows 5 to 6
        // get its opposite, not their state from before the drag.
        int from = Math.min(start, Math.min(last, position));
        int to = Math.max(start, Math.max(last, position));
        for (int i = from; i <= to; i++) {
            if (callback.isSelectionEnabled(i)) {
                boolean inRange = i >= Math.min(start, position) && i <= Math.max(start, position);
                callback.setSelected(i, inRange ? value : !value);
            }
        }
        last = position;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}

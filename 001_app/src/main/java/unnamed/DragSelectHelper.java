package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Selects (or deselects) every row a finger drags across. A drag starts from a long press
 * (startDragSelection) or from a touch on the rows' end edge, the strip of edgeOffset pixels where
 * the check boxes are: negative counts from the right, positive from the left.
 */
public class DragSelectHelper implements RecyclerView.OnItemTouchListener {
    public interface Listener {
        void onDragStateChanged(boolean done);

        void onSelectionEnded(boolean deselected);
    }

    private final DragSelectCallback callback;
    private Listener listener;
    private int edgeOffset;
    private boolean dragging;
    private boolean select;
    private int start = RecyclerView.NO_POSITION;
    private int last = RecyclerView.NO_POSITION;

    public DragSelectHelper(Context context, DragSelectCallback callback) {
        this.callback = callback;
    }

    public void setEdgeOffset(int edgeOffset) {
        this.edgeOffset = edgeOffset;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void startDragSelection(boolean select, int position) {
        if (!callback.isSelectionEnabled(position)) {
            return;
        }
        this.select = select;
        dragging = true;
        start = last = position;
        callback.setSelected(position, select);
        if (listener != null) {
            listener.onDragStateChanged(false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!dragging && e.getActionMasked() == MotionEvent.ACTION_DOWN && inEdge(rv, e.getX())) {
            int position = positionAt(rv, e);
            if (position != RecyclerView.NO_POSITION && callback.isSelectionEnabled(position)) {
                startDragSelection(!callback.isSelected(position), position);
            }
        }
        return dragging;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                int position = positionAt(rv, e);
                if (position != RecyclerView.NO_POSITION && position != last) {
                    selectTo(position);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (listener != null) {
                    listener.onDragStateChanged(true);
                    listener.onSelectionEnded(!select);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Rows between the start and the finger take the drag's state; rows the finger has left
     * behind go back.
     */
    private void selectTo(int position) {
        int lo = Math.min(start, Math.min(last, position));
        int hi = Math.max(start, Math.max(last, position));
        for (int i = lo; i <= hi; i++) {
            boolean inside = i >= Math.min(start, position) && i <= Math.max(start, position);
            if (callback.isSelectionEnabled(i)) {
                callback.setSelected(i, inside == select);
            }
        }
        last = position;
    }

    private boolean inEdge(RecyclerView rv, float x) {
        return edgeOffset < 0 ? x >= rv.getWidth() + edgeOffset : edgeOffset > 0 && x <= edgeOffset;
    }

    private static int positionAt(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        return child == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(child);
    }
}

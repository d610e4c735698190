/*
 * Reserves a thin strip below each RecyclerView row in getItemOffsets and paints it in onDraw with
 * the shared Paint. Both ask hasDivider, so the space and the line follow the same rule. In mode
 * 1, sectionAt is called with each row's position so that the last row of a section gets no line;
 * in any other mode every row gets one.
 */
package decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.IntFunction;

/**
 * Draws a line under each row. Mode 1 leaves it out under the last row of a section, so sections
 * stand apart.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {
    /**
     * A row's place in its section.
     */
    public interface Section {
        boolean isLast();
    }

    private final IntFunction<? extends Section> sectionAt;
    private final Paint paint = new Paint();
    private final int height;
    private int mode;

    public DividerDecoration(Context context, IntFunction<? extends Section> sectionAt) {
        this.sectionAt = sectionAt;
        // The line is half a density unit thick and at least 1px. Density 3 gives round(1.5) = 2,
        // while density 0.75 gives 0 and so 1.
        this.height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density / 2));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    private boolean hasDivider(int position) {
        // A NO_POSITION row, such as one being removed, gets no divider and no space.
        return position != RecyclerView.NO_POSITION && (mode != 1 || !sectionAt.apply(position).isLast());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDivider(parent.getChildAdapterPosition(view)) ? height : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(parent.getChildAdapterPosition(child))) {
                // Drawn into the strip that getItemOffsets reserved, from the row's bottom edge
                // down by height pixels.
                c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + height, paint);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Never intercepts, so touches reach the rows.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}

/*
 * Clamps the width and height values handed to setMeasuredDimension between optional minimum and maximum bounds,
 * then passes them to LinearLayoutManager. A bound of 0 disables that side of the check. The
 * setters only store the bounds, which are read the next time setMeasuredDimension runs.
 */
package mark.via.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * A LayoutManager which initializes some sizing constraints on a RecyclerView.
 */
public class SizedLinearLayoutManager extends LinearLayoutManager {

    /**
     * Bounds are pixel limits; any bound of 0 or less is ignored.
     */
    public int maxWidth = 0;
    public int maxHeight = 0;
    public int minHeight = 0;
    public int minWidth = 0;

    public SizedLinearLayoutManager(Context context) {
        super(context);
    }

    public SizedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setMeasuredDimension(int widthSpec, int heightSpec) {
        // each bound is checked against the requested value, not the already clamped one
        int height = heightSpec;
        if (minHeight > 0 && heightSpec < minHeight) {
            height = minHeight;
        }
        // The max check runs last, so it wins when the bounds conflict: with minHeight 400,
        // maxHeight 300 and a request of 350, the result is 300.
        if (maxHeight > 0 && heightSpec > maxHeight) {
            height = maxHeight;
        }
        int width = widthSpec;
        // Example: with minWidth 100 and maxWidth 300, a request of 50 becomes 100 and 400 becomes
        // 300.
        if (minWidth > 0 && widthSpec < minWidth) {
            width = minWidth;
        }
        if (maxWidth > 0 && widthSpec > maxWidth) {
            width = maxWidth;
        }
        super.setMeasuredDimension(width, height);
    }

    public void setMaxHeight(int maxHeight) {
        // Only stored; it applies on the next setMeasuredDimension call.
        this.maxHeight = maxHeight;
    }

    public void setMinHeight(int minHeight) {
        // Only stored; a value of 0 removes the lower height bound.
        this.minHeight = minHeight;
    }
}

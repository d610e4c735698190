/*
 * Lays out RecyclerView items so that each one takes an equal share of the container along the
 * layout direction. computePageSize divides the container size by pageSize, and applyPageSize
 * writes the result into every layout params that generateDefaultLayoutParams and generateLayoutParams create.
 * checkLayoutParams accepts existing params only
 * while their width still matches that size.
 */
package mark.via.common.widget;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutPagerManager extends LinearLayoutManager {
    public int pageSize;

    public LinearLayoutPagerManager(Context context, int orientation, int pageSize, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.pageSize = pageSize;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // Both generators pass through applyPageSize, so every params object they create gets its
        // size for the current page count.
        return applyPageSize(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return applyPageSize(super.generateLayoutParams(lp));
    }

    public final int computePageSize() {
        int containerSize = getOrientation() == 0 ? getWidth() : getHeight();
        // containerSize comes from getWidth or getHeight, depending on the orientation. For example, 1080 with pageSize 4
        // gives 270, and 1000 with pageSize 3 rounds 333.3 to 333.
        return Math.round((float) containerSize / pageSize);
    }

    public void setPageSize(int pageSize) {
        // An unchanged value returns early, so requestLayout runs only on a real change.
        if (pageSize == this.pageSize) {
            return;
        }
        this.pageSize = pageSize;
        requestLayout();
    }

    public final RecyclerView.LayoutParams applyPageSize(RecyclerView.LayoutParams layoutParams) {
        int size = computePageSize();
        // orientation 0 is horizontal
        if (getOrientation() == 0) {
            layoutParams.width = size;
        } else {
            layoutParams.height = size;
        }
        return layoutParams;
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // Params whose width no longer equals the computed size, for example after setPageSize,
        // are rejected.
        return super.checkLayoutParams(lp)
                && ((ViewGroup.LayoutParams) lp).width == computePageSize();
    }

}

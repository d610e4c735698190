/*
 * Lays out RecyclerView items so that each one takes an equal share of the container along the
 * layout direction. computePageSize divides the container size by pageSize, and applyPageSize
 * writes the result into every layout params that E and G create. n accepts existing params only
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
    public RecyclerView.p E() {
        // Both E and G pass through applyPageSize, so every params object they create gets its
        // size for the current page count.
        return applyPageSize(super.E());
    }

    @Override
    public RecyclerView.p G(ViewGroup.LayoutParams lp) {
        return applyPageSize(super.G(lp));
    }

    public final int computePageSize() {
        int containerSize = o2() == 0 ? p0() : X();
        // containerSize comes from p0 or X, depending on o2. For example, 1080 with pageSize 4
        // gives 270, and 1000 with pageSize 3 rounds 333.3 to 333.
        return Math.round((float) containerSize / pageSize);
    }

    public void setPageSize(int pageSize) {
        // An unchanged value returns early, so u1 runs only on a real change.
        if (pageSize == this.pageSize) {
            return;
        }
        this.pageSize = pageSize;
        u1();
    }

    public final RecyclerView.p applyPageSize(RecyclerView.p layoutParams) {
        int size = computePageSize();
        // orientation 0 is horizontal
        if (o2() == 0) {
            layoutParams.width = size;
        } else {
            layoutParams.height = size;
        }
        return layoutParams;
    }

    @Override
    public boolean n(RecyclerView.p lp) {
        // Params whose width no longer equals the computed size, for example after setPageSize,
        // are rejected.
        return super.n(lp)
                && ((ViewGroup.LayoutParams) lp).width == computePageSize();
    }

}

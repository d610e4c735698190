/*
 * Caps how tall the frame can measure itself by rewriting the incoming height spec before
 * FrameLayout measures. maxHeight is 0 or less by default and then has no effect; setMaxHeight
 * stores a new cap and requests layout so it applies on the next measure pass.
 */
package mark.via.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaxHeightLayout extends FrameLayout {

    /**
     * Any value of 0 or less leaves the height spec unchanged.
     */
    public int maxHeight = -1;

    public MaxHeightLayout(Context context) {
        this(context, null);
    }

    public MaxHeightLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxHeightLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int maxHeightSpecMode = MeasureSpec.AT_MOST;
            int maxHeightSpecSize = maxHeight;
            int maxHeightSpec = MeasureSpec.makeMeasureSpec(maxHeightSpecSize, maxHeightSpecMode);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            // An unbounded parent spec becomes AT_MOST maxHeight, so content can be shorter but
            // never taller than the cap.
            if (heightSpecMode == MeasureSpec.UNSPECIFIED) {
                heightMeasureSpec = maxHeightSpec;
            } else {
                int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
                // The parent's mode is kept and only the size is lowered; for example, EXACTLY 800
                // with a cap of 500 becomes EXACTLY 500, and AT_MOST 300 stays 300.
                heightSpecSize = Math.min(heightSpecSize, maxHeight);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, heightSpecMode);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMaxHeight(int max) {
        maxHeight = max;
        // A new layout pass is needed because the cap is read only in onMeasure.
        requestLayout();
    }

}

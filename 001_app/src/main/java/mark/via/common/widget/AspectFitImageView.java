/*
 * Stretches its drawable over the padded content area: with a MATRIX scale type, fitToBounds sets
 * the drawable bounds to the view size minus padding and resets the image matrix to identity.
 * setFrame calls it on each layout frame, and refreshMatrix re-runs it with the current size.
 */
package mark.via.common.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class AspectFitImageView extends ImageView {
    public int lastWidth;
    public int lastHeight;

    public AspectFitImageView(Context context) {
        super(context);
        initScaleType();
    }

    public final void initScaleType() {
        this.setScaleType(ScaleType.MATRIX);
    }

    /**
     * Re-apply the current measured size to the drawable bounds.
     */
    public void refreshMatrix() {
        fitToBounds(false, getWidth(), getHeight());
    }

    public final void fitToBounds(boolean animationChange, int width, int height) {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        int w = width - getPaddingLeft() - getPaddingRight();
        int h = height - getPaddingTop() - getPaddingBottom();
        if (w > 0 && h > 0) {
            // On a frame change with the same width, keep the larger height seen so far.
            if (animationChange && w == lastWidth && h < lastHeight) {
                // Example: with no padding, a frame shrinking from 400x600 to 400x500 keeps bounds
                // 400x600; lastHeight only drops once the width changes or refreshMatrix runs.
                h = lastHeight;
            } else {
                lastWidth = w;
                lastHeight = h;
            }
            drawable.setBounds(0, 0, w, h);
            Matrix matrix = getImageMatrix();
            matrix.reset();
            setImageMatrix(matrix);
        }
    }

    @Override
    public boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        fitToBounds(true, r - l, b - t);
        return changed;
    }
}

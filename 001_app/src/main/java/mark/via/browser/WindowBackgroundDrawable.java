package mark.via.browser;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The window background: a colour, an optional image over it scaled to cover the bounds, and an
 * optional filter colour drawn over both. It is active while it shows an image.
 */
public class WindowBackgroundDrawable extends Drawable {
    private int color;
    private int filterColor;
    private Drawable image;

    public boolean isActive() {
        return image != null;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    public void setImage(Drawable image) {
        this.image = image;
        invalidateSelf();
    }

    public void setFilterColor(int filterColor) {
        this.filterColor = filterColor;
        invalidateSelf();
    }

    /**
     * A copy with the same image and filter, and the given colour.
     */
    public WindowBackgroundDrawable copyWithColor(int color) {
        WindowBackgroundDrawable copy = new WindowBackgroundDrawable();
        copy.color = color;
        copy.filterColor = filterColor;
        copy.image = image;
        return copy;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(color);
        Rect bounds = getBounds();
        if (image != null && image.getIntrinsicWidth() > 0 && image.getIntrinsicHeight() > 0) {
            float scale = Math.max(bounds.width() / (float) image.getIntrinsicWidth(),
                    bounds.height() / (float) image.getIntrinsicHeight());
            int w = Math.round(image.getIntrinsicWidth() * scale);
            int h = Math.round(image.getIntrinsicHeight() * scale);
            int left = bounds.left + (bounds.width() - w) / 2;
            int top = bounds.top + (bounds.height() - h) / 2;
            image.setBounds(left, top, left + w, top + h);
            image.draw(canvas);
        }
        if (filterColor != 0) {
            canvas.drawColor(filterColor);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

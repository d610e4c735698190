/*
 * Every decision asks the position-to-day lookup given at construction whether a row starts its
 * day. getItemOffsets opens a gap of the strip height above such rows, onDraw paints the strip and
 * title into that gap, and onInterceptTouchEvent checks whether a touch falls inside one. Text
 * size and colour are read from the theme once, in the constructor. The strip colour stays unset
 * until setBackgroundColor is called.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valmeno.support.utils.ColorUtils;
import com.valmeno.support.utils.ColorUtils2;

import java.util.function.IntFunction;

import app.resources.ThemeAttrIds;

import theme.ThemeColors;

/**
 * Draws the day's heading above the first row of each day. A touch on a heading is taken, so it
 * doesn't reach the row below it.
 */
public class SectionHeaderDecoration extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {
    /**
     * Asked for each visible row on every layout pass, draw and touch check.
     */
    private final IntFunction<TimeSection> sectionAt;
    /**
     * Strip height in pixels (32dp). It is also the distance the touch probe looks down.
     */
    private final int height;
    private final int padding;
    private final Paint background = new Paint();
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SectionHeaderDecoration(Context context, IntFunction<TimeSection> sectionAt) {
        this.sectionAt = sectionAt;
        height = ColorUtils2.dpToPx(context, 32f);
        padding = ColorUtils2.dpToPx(context, 16f);
        text.setTextSize(ThemeColors.getSmallTextSize(context));
        text.setColor(ColorUtils.getColor(context, ThemeAttrIds.textColorSecondary));
    }

    public void setBackgroundColor(int color) {
        background.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A row with NO_POSITION, such as one being removed, gets no gap, because the lookup can't
        // be asked about it.
        outRect.top = position != RecyclerView.NO_POSITION && sectionAt.apply(position).isFirst() ? height : 0;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            var child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            var section = sectionAt.apply(position);
            if (section.isFirst()) {
                int bottom = child.getTop();
                c.drawRect(0, bottom - height, parent.getWidth(), bottom, background);
                // The baseline sits (height - text size) / 2 above the child's top. With a 96px
                // strip and 36px text, the baseline is 30px up, leaving about 30px above the
                // glyphs.
                c.drawText(section.getTitle(), padding, bottom - (height - text.getTextSize()) / 2f, text);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Probes one strip height below the touch, so a touch inside a heading finds the row that
        // owns it. Example: with a 96px strip and y = 100, the probe at 196 finds a row whose top
        // is 150, and 100 < 150 places the touch in the gap.
        var child = rv.findChildViewUnder(e.getX(), e.getY() + height);
        if (child == null || e.getY() >= child.getTop()) {
            return false;
        }
        int position = rv.getChildAdapterPosition(child);
        return position != RecyclerView.NO_POSITION && sectionAt.apply(position).isFirst();
    }

    /**
     * A claimed touch is consumed here and nothing happens.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}

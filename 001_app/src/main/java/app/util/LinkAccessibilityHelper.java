/*
 * Makes each ClickableSpan in a TextView a separate virtual accessibility node through
 * ExploreByTouchHelper. A node's id is the span's start offset. getVisibleVirtualViews lists these
 * ids, getVirtualViewAt maps a touch point to one, and getLinkSpan turns an id back into its span.
 * The node and event callbacks use that span for text and bounds, and the click action calls the
 * span's onClick. Ids, text and bounds are read fresh from the view's current text and layout on
 * each call.
 */
package app.util;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import java.util.List;

import logging.Logger;

public class LinkAccessibilityHelper extends ExploreByTouchHelper {
    /**
     * A single Rect shared by every node fill, so it holds only the last node's bounds.
     */
    public final Rect bounds = new Rect();
    public final TextView view;
    public final Context context;
    public final String description;

    public LinkAccessibilityHelper(TextView host, Context context, String description) {
        super(host);
        this.view = host;
        this.context = context;
        this.description = description;
    }

    /**
     * The description is the link's text, or the whole text when no single span is found. Every
     * node is made focusable and clickable with the click action (16). Empty bounds become a 1×1
     * rectangle, so the node still gets a non-empty area.
     */
    @Override
    public void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat info) {
        if (this.description != null) {
            info.setRoleDescription(this.description);
        }
        ClickableSpan linkSpan = getLinkSpan(virtualViewId);
        if (linkSpan != null) {
            info.setContentDescription(getSpanText(linkSpan).toString());
        } else {
            Logger.debug("LinkSpan is null for offset: %s", Integer.valueOf(virtualViewId));
            info.setContentDescription(this.view.getText());
        }
        info.setFocusable(true);
        info.setClickable(true);
        getSpanBounds(linkSpan, this.bounds);
        if (this.bounds.isEmpty()) {
            Logger.debug("LinkSpan bounds is empty for: %s", Integer.valueOf(virtualViewId));
            this.bounds.set(0, 0, 1, 1);
        }
        info.setBoundsInParent(this.bounds);
        info.addAction(16);
    }

    /**
     * Subtracting total padding turns view coordinates into layout coordinates. For example, y =
     * 50 with top padding 10 looks up the line at 40. INVALID_ID comes back when the text has no
     * spans, the view is not laid out yet, or no single link lies under the point.
     */
    @Override
    public int getVirtualViewAt(float x, float y) {
        // The link under the point, named by its start offset like the other virtual views.
        CharSequence text = this.view.getText();
        Layout layout = this.view.getLayout();
        if (!(text instanceof Spanned) || layout == null) {
            return INVALID_ID;
        }
        int line = layout.getLineForVertical((int) y - this.view.getTotalPaddingTop());
        int offset = layout.getOffsetForHorizontal(line, x - this.view.getTotalPaddingLeft());
        ClickableSpan span = getLinkSpan(offset);
        return span != null ? ((Spanned) text).getSpanStart(span) : INVALID_ID;
    }

    /**
     * Starts from the bounds of the line holding the span start. On one line, the rectangle is
     * narrowed to the span's x range, and min and max keep it ordered in right-to-left text. For
     * example, x 30 and 80 with left padding 8 give left 38 and right 88. A span over several
     * lines keeps only its first line, cut at the start on the right for a right-to-left paragraph
     * (-1) and on the left otherwise. The result is empty when the text has no spans or no layout
     * exists.
     */
    public final Rect getSpanBounds(ClickableSpan span, Rect outRect) {
        CharSequence text = this.view.getText();
        outRect.setEmpty();
        if (text instanceof Spanned) {
            Layout layout = this.view.getLayout();
            if (layout == null) {
                return outRect;
            }
            Spanned spanned = (Spanned) text;
            int spanStart = spanned.getSpanStart(span);
            int spanEnd = spanned.getSpanEnd(span);
            float xStart = layout.getPrimaryHorizontal(spanStart);
            float xEnd = layout.getPrimaryHorizontal(spanEnd);
            int lineStart = layout.getLineForOffset(spanStart);
            int lineEnd = layout.getLineForOffset(spanEnd);
            layout.getLineBounds(lineStart, outRect);
            if (lineEnd == lineStart) {
                outRect.left = (int)Math.min(xStart, xEnd);
                outRect.right = (int)Math.max(xStart, xEnd);
                outRect.offset(this.view.getTotalPaddingLeft(), this.view.getTotalPaddingTop());
                return outRect;
            }
            if (layout.getParagraphDirection(lineStart) == -1) {
                outRect.right = (int)xStart;
            } else {
                outRect.left = (int)xStart;
            }
            outRect.offset(this.view.getTotalPaddingLeft(), this.view.getTotalPaddingTop());
        }
        return outRect;
    }

    /**
     * Looks up spans over the single offset and accepts exactly one match. It returns null for
     * none or several.
     */
    public final ClickableSpan getLinkSpan(int virtualViewId) {
        CharSequence text = this.view.getText();
        if (text instanceof Spanned) {
            ClickableSpan[] spans = ((Spanned) text).getSpans(virtualViewId, virtualViewId, ClickableSpan.class);
            if (spans.length == 1) {
                return spans[0];
            }
        }
        return null;
    }

    /**
     * Returns the span's slice of the text, or the whole text when the text has no spans.
     */
    public final CharSequence getSpanText(ClickableSpan span) {
        CharSequence text = this.view.getText();
        if (!(text instanceof Spanned)) {
            return text;
        }
        Spanned spanned = (Spanned) text;
        return spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span));
    }

    @Override
    public void getVisibleVirtualViews(List virtualViewIds) {
        CharSequence text = this.view.getText();
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            ClickableSpan[] spans = spanned.getSpans(0, text.length(),ClickableSpan.class);
            for (ClickableSpan span : spans) {
                virtualViewIds.add(Integer.valueOf(spanned.getSpanStart(span)));
            }
        }
    }

    /**
     * Only action 16 (click) is handled. It calls the span's onClick with the host TextView and
     * reports false when no single span is found.
     */
    @Override
    public boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
        if (action == 16) {
            ClickableSpan linkSpan = this.getLinkSpan(virtualViewId);
            if (linkSpan != null) {
                linkSpan.onClick(this.view);
                return true;
            }
            Logger.debug("LinkSpan is null for offset: %s", Integer.valueOf(virtualViewId));
        }
        return false;
    }

    @Override
    public void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
        ClickableSpan span = this.getLinkSpan(virtualViewId);
        if (span != null) {
            // Spoken text is the link text with "link." appended directly.
            event.setContentDescription(this.getSpanText(span).toString() + "link.");
            return;
        }
        Logger.debug("LinkSpan is null for offset: %s", Integer.valueOf(virtualViewId));
        event.setContentDescription(this.view.getText().toString());
    }
}

/*
 * Wraps one content child in a ViewDragHelper so that a drag starting at the start edge (left, or
 * right in RTL) moves the child sideways. The helper's callback captures the child only on an edge
 * drag the listener allows. It clamps the child between its rest position and one full width, and
 * on release settles it either off-screen or back to 0. Touches reach the helper only while
 * gestureEnabled is true, and computeScroll drives the settling frame by frame. When the helper
 * goes idle with the child fully out, onSwipeBack runs.
 */
package com.valmeno.support.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Holds a screen's content and, while its gesture is enabled, lets the user drag the content
 * from the start edge toward the end; released past a third of the width (or flung), the content
 * leaves and the listener is told to close the screen.
 */
public class SwipeBackLayout extends FrameLayout {

    public interface OnSwipeBackListener {
        /** Whether the content may be swiped away now. */
        boolean canSwipeBack();

        /** The content has left; close the screen. */
        void onSwipeBack();
    }

    private final ViewDragHelper dragHelper;
    private boolean gestureEnabled;
    private OnSwipeBackListener listener;

    public SwipeBackLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Returning false stops capture by touching the child directly, so the child is
                // captured only through onEdgeDragStarted.
                return false;
            }

            @Override
            public void onEdgeDragStarted(int edgeFlags, int pointerId) {
                View content = getChildAt(0);
                // A null listener allows every swipe; otherwise canSwipeBack is asked at the
                // moment each edge drag starts.
                if (content != null && (listener == null || listener.canSwipeBack())) {
                    dragHelper.captureChildView(content, pointerId);
                }
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // In LTR the left edge stays in [0, width] and in RTL in [-width, 0], so the
                // content never moves past its rest position toward the start edge.
                return isRtl() ? Math.max(-getWidth(), Math.min(left, 0)) : Math.max(0, Math.min(left, getWidth()));
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getWidth();
            }

            @Override
            public void onViewReleased(View child, float xvel, float yvel) {
                int sign = isRtl() ? -1 : 1;
                // The content leaves on a fling faster than four times the helper's minimum
                // velocity, or once it is more than a third of the width out; with width 900, left
                // 301 leaves and 300 springs back.
                boolean leave = sign * xvel > dragHelper.getMinVelocity() * 4
                        || sign * child.getLeft() > getWidth() / 3;
                dragHelper.settleCapturedViewAt(leave ? sign * getWidth() : 0, 0);
                invalidate();
            }

            @Override
            public void onViewDragStateChanged(int state) {
                View content = getChildAt(0);
                // This fires only when settling ended with the child a full width out, so a drag
                // that sprang back to 0 does not close the screen.
                if (state == ViewDragHelper.STATE_IDLE && content != null
                        && Math.abs(content.getLeft()) >= getWidth() && listener != null) {
                    listener.onSwipeBack();
                }
            }
        });
        setGestureEnabled(false);
    }

    public void setOnSwipeBackListener(OnSwipeBackListener listener) {
        this.listener = listener;
    }

    public boolean isGestureEnabled() {
        return gestureEnabled;
    }

    public void setGestureEnabled(boolean enabled) {
        gestureEnabled = enabled;
        dragHelper.setEdgeTrackingEnabled(isRtl() ? ViewDragHelper.EDGE_RIGHT : ViewDragHelper.EDGE_LEFT);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!gestureEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!gestureEnabled) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture arriving here, where it reaches the helper.
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private boolean isRtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }
}

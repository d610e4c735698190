/*
 * Lets the children of a FrameLayout be dragged horizontally through a ViewDragHelper, limited to
 * dragDistance pixels on either side of the left padding. On release they spring back to the
 * padding position. During a drag, listeners receive the offset as a fraction of dragDistance,
 * with the sign flipped for right-to-left layouts, and get one call marked done at release.
 * draggable decides whether touches go to the helper at all. disallowParentIntercept asks the
 * parent not to take the gesture between down and up. computeScroll advances the spring-back frame
 * by frame.
 */
package com.valmeno.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.valmeno.support.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

public class DragLayout extends FrameLayout {

    /**
     * Measured in pixels, not dp.
     */
    public int dragDistance = 300;
    public float dragOffset = 0;
    public boolean rtl = false;
    public boolean draggable = true;       //是否拦截滑动事件去做左右滚动
    public boolean disallowParentIntercept = false;    //按下时是否请求父view不拦截事件

    public ViewDragHelper dragHelper;
    public List<OnDragListener> dragListeners;

    public void computeScroll() {
        super.computeScroll();

        // Each frame advances the settle animation and posts another frame until the helper
        // reports it has finished.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (disallowParentIntercept) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void addDragListener(OnDragListener l) {
        if (dragListeners == null) {
            dragListeners = new ArrayList<>();
        }

        dragListeners.add(l);
    }

    public final void initDragHelper() {
        rtl = DeviceUtils.isRtl(getContext());
        // The layout direction is read once here, so a later direction change is not picked up.
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When dragging is off, touches behave as in a plain FrameLayout.
        if (!draggable) {
            return super.onInterceptTouchEvent(ev);
        }

        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!draggable) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view so the helper sees
        // every move.
        return true;
    }

    public class DragCallback extends ViewDragHelper.Callback {

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // For example, with padding 16 and distance 300, a left of 400 clamps to 316 and a
            // left of -500 clamps to max(-500, -284) = -284.
            if (left - getPaddingLeft() > dragDistance) {
                return dragDistance + getPaddingLeft();
            }
            return Math.max(left, getPaddingLeft() - dragDistance);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // Any positive range lets the helper treat horizontal movement past touch slop as the
            // start of a drag.
            return 1;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            // Fraction of the full distance, -1..1 given the clamp in clampViewPositionHorizontal. Padding 16, distance 300
            // and left 166 give 0.5. A dragDistance of 0 yields an infinite or NaN value, not an
            // exception.
            dragOffset = (float) (left - getPaddingLeft()) / (float) dragDistance;
            notifyDragListeners(dragOffset, false);
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Listeners get the done call with the last offset before the spring-back starts. The
            // settle motion then calls onViewPositionChanged again, with dragDone false.
            notifyDragListeners(dragOffset, true);
            dragHelper.settleCapturedViewAt(getPaddingLeft(), getPaddingTop());
            invalidate();
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Every child may be captured, whichever one is under the pointer.
            return true;
        }

        public final void notifyDragListeners(float offset, boolean isDown) {
            if (dragListeners == null || dragListeners.isEmpty()) {
                return;
            }

            // In right-to-left layouts the sign is inverted, so the same physical direction
            // reports the opposite offset.
            float notifyOffset = rtl ? -offset : offset;
            for (OnDragListener l : dragListeners) {
                if (l != null) {
                    l.onDragged(notifyOffset, isDown);
                }
            }
        }
    }

    public void setDragDistance(int distance) {
        dragDistance = distance;
    }

    public void setDraggale(boolean val) {
        draggable = val;
    }

    public void setInterceptTouchEvent(boolean val) {
        disallowParentIntercept = val;
    }

    public static interface OnDragListener {
        /**
         *
         * @param offset -1 ~ 0 ~ 1
         * @param dragDone whether the dragged view has been released
         */
        void onDragged(float offset, boolean dragDone);
    }

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initDragHelper();
    }
}

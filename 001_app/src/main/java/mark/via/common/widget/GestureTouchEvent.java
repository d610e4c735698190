/*
 * Classifies a touch sequence on one target view as a horizontal swipe, which slides a separate
 * indicator view, or a vertical drag, which drives a progress value owned by SwipeCallback.
 * onTouchEvent sends DOWN to startDetecting, MOVE to the handleMove state machine, UP to
 * finishGesture, and a second pointer or a cancel to cancelGesture. Every step reads and writes
 * the shared anchor, offset and State fields, and the callback decides which directions are
 * allowed, whether vertical swiping is possible, and the current progress and extent.
 */
package mark.via.common.widget;

import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.DeviceQuirks;
import unnamed.Dimens;
import unnamed.Errors;

public class GestureTouchEvent {

    @NonNull
    public final View indicator;
    @NonNull
    public final SwipeCallback callback;
    /**
     * System touch slop, the distance a vertical move must pass before it counts.
     */
    public final int touchSlop;
    /**
     * Four dp in pixels, the distance a horizontal move must pass before it counts.
     */
    public final int minDistance;

    /**
     * offset is the indicator shift from baseOffset, kept within plus or minus maxOffset, which is
     * four fifths of the indicator width.
     */
    public int offset, maxOffset, baseOffset;
    /**
     * Raw screen coordinates of the DOWN event; lastX and lastY hold the previous sample that each
     * delta is measured from.
     */
    public float downX, downY, lastX, lastY;
    @Nullable
    public View target;
    public boolean swipeable;
    @Nullable
    public ObjectAnimator animator;

    /**
     * Event time that horizontal velocity is measured from; it is moved forward while waiting in
     * AWAITING_HORIZONTAL.
     */
    public long downTime;

    /**
     * Anchor that vertical direction checks measure from; updateAnchor and moveVertical move it.
     */
    public float startX, startY;
    public State state = State.IGNORED;
    /**
     * Bitmask from getAllowedDirections; a swipe whose bit is missing is abandoned.
     */
    public int directions;
    /**
     * startProgress and initialOpen are taken once per gesture, guarded by started, and later
     * decide the outcome in finishGesture and cancelGesture.
     */
    public float startProgress;
    public boolean initialOpen;
    public boolean started;

    public enum State {
        IGNORED,
        DETECTING,
        AWAITING_HORIZONTAL,
        HORIZONTAL,
        VERTICAL_PENDING,
        VERTICAL_DRAGGING
    }

    public interface SwipeCallback {
        boolean canSwipe(View v);

        boolean canScrollTo(View v);

        int getAllowedDirections(View v);

        void prepare(View v, int trigger);

        void onDragStart();

        boolean isOpen();

        boolean canDismiss();

        void setDismissing(boolean dismissing);

        void setProgress(float progress);

        float getProgress();

        int getExtent();

        void onComplete(boolean opened);

        void onAnimatedDirection(int dir);
    }

    public GestureTouchEvent(@NonNull View indicator, @NonNull SwipeCallback callback) {
        // If Errors.fail returns, throw null raises a NullPointerException, so construction never
        // goes on with a null argument.
        if (indicator == null || callback == null) {
            Errors.fail("indicator and callback must not be null");
            throw null;
        }
        this.indicator = indicator;
        this.callback = callback;
        touchSlop = ViewConfiguration.get(indicator.getContext())
                .getScaledTouchSlop();
        minDistance = Dimens.dpToPx(indicator.getContext(), 4f);
        indicator.setVisibility(View.VISIBLE);
    }

    /**
     * Clears only the classification; the indicator's translation, alpha and animator are left
     * alone so a settle animation started by finishGesture keeps running.
     */
    public final void reset() {
        state = State.IGNORED;
        target = null;
        swipeable = false;
        started = false;
    }

    public void onTouchEvent(@Nullable View target, @Nullable MotionEvent event) {
        if (target == null || event == null) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> startDetecting(target, event);
            case MotionEvent.ACTION_MOVE -> handleMove(target, event);
            case MotionEvent.ACTION_UP -> finishGesture();
            case MotionEvent.ACTION_POINTER_DOWN -> cancelGesture();
            case MotionEvent.ACTION_CANCEL -> {
                // On devices flagged by DeviceQuirks, a cancel during a vertical gesture is
                // treated as a release, so the drag commits instead of reverting.
                if ((state == State.VERTICAL_DRAGGING
                    || state == State.VERTICAL_PENDING)
                    && (DeviceQuirks.hasCancelQuirk() || DeviceQuirks.hasGestureCancelQuirk())) {
                    finishGesture();
                } else {
                    cancelGesture();
                }
            }
            default -> {
            }
        }
    }

    /**
     * When a vertical drag has begun, onComplete(initialOpen) reports the open state from before
     * the drag, undoing its effect.
     */
    public void cancelGesture() {
        if (started) {
            callback.onComplete(initialOpen);
        }

        resetViews();
        reset();
    }

    public final void resetViews() {
        // Cancelling a settle still in progress stops it before the indicator is put back at full
        // alpha and zero translation.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        offset = 0;
        indicator.setAlpha(1f);
        indicator.setTranslationX(0);
    }

    public final void handleMove(@NonNull View target, @NonNull MotionEvent event) {
        // Moves from any view other than the one that received DOWN are ignored.
        if (this.target != target || state == State.IGNORED) return;
        // If the callback stops allowing vertical swiping partway through, the drag is reverted
        // rather than left half done.
        if ((state == State.VERTICAL_PENDING || state == State.VERTICAL_DRAGGING)
            && !callback.canSwipe(target)) {
            cancelGesture();
            return;
        }

        // Raw coordinates keep the deltas steady even if the target itself moves on screen.
        float x = event.getRawX();
        float y = event.getRawY();

        switch (state) {
            case DETECTING -> detectDirection(target, event, x, y);
            case AWAITING_HORIZONTAL -> checkHorizontalStart(target, event, x, y);
            case HORIZONTAL -> moveHorizontal(x);
            case VERTICAL_PENDING -> {
                // A paused drag resumes only once the finger moves past the slop in the direction
                // progress can still go; until then the anchor follows the finger.
                if (isVerticalSwipe(x, y)) {
                    beginVerticalDrag(y);
                    moveVertical(x, y);
                } else {
                    updateAnchor(x, y);
                }
            }
            case VERTICAL_DRAGGING -> moveVertical(x, y);
            default -> {
            }
        }
    }

    public final void detectDirection(@NonNull View target, @NonNull MotionEvent event, float x, float y) {
        float dx = x - downX;
        float dy = y - downY;

        // A tie between the axes counts as horizontal.
        if (Math.abs(dx) >= Math.abs(dy)) {
            checkHorizontalStart(target, event, x, y);
            return;
        }

        if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
            if (swipeable && callback.canSwipe(target)) {
                // Upward movement (dy < 0) is allowed only below progress 1 and downward movement
                // only above 0; for example, at progress 1 an upward move parks the gesture in
                // VERTICAL_PENDING.
                boolean canDrag = dy < 0 ? callback.getProgress() < 1f : callback.getProgress() > 0f;
                if (canDrag) {
                    beginVerticalDrag(y);
                    moveVertical(x, y);
                } else {
                    state = State.VERTICAL_PENDING;
                    startX = x;
                    startY = y;
                }
            } else {
                // A mainly vertical move on a view that cannot swipe ends the gesture.
                reset();
            }
        }
    }

    public final boolean isVerticalSwipe(float x, float y) {
        float dx = x - startX;
        float dy = y - startY;
        // At full progress only a downward move counts, otherwise only an upward one; either must
        // pass the slop and be steeper than 45 degrees from the anchor.
        boolean dismissing = callback.getProgress() >= 1f;
        return (dismissing ? dy > 0 : dy < 0)
            && Math.abs(dy) > touchSlop
            && Math.abs(dy) > Math.abs(dx);
    }

    public final void startDetecting(@NonNull View target, @NonNull MotionEvent event) {
        // Clearing the views first stops any settle animation left from the previous gesture.
        resetViews();

        this.target = target;
        downX = event.getRawX();
        downY = event.getRawY();
        lastX = downX;
        lastY = downY;
        startX = downX;
        startY = downY;
        downTime = event.getEventTime();

        directions = callback.getAllowedDirections(target);
        swipeable = callback.canSwipe(target);

        started = false;
        // With no horizontal directions and no vertical swiping, the state stays IGNORED and every
        // later move is dropped.
        state = (directions != 0 || swipeable)
            ? State.DETECTING : State.IGNORED;
    }

    public final void checkHorizontalStart(@NonNull View target, @NonNull MotionEvent event, float x, float y) {
        float dx = x - downX;
        float dy = y - downY;
        // Coming from DETECTING, this waits until either axis passes minDistance; in
        // AWAITING_HORIZONTAL it acts on every move. A dx of 0 is treated as leftward.
        if (state != State.DETECTING
            || Math.abs(dx) > minDistance || Math.abs(dy) > minDistance) {
            // direction bits: 1 for a rightward swipe, 2 for a leftward swipe
            int dir = dx > 0 ? 1 : 2;
            if ((directions & dir) != dir) {
                reset();
                return;
            }
            // While the callback refuses, the gesture waits and the velocity baseline is moved to
            // this sample, so a later start is judged only on the motion after it.
            if (!callback.canScrollTo(target)) {
                state = State.AWAITING_HORIZONTAL;
                lastX = x;
                lastY = y;
                downTime = event.getEventTime();
                return;
            }
            // Velocity is in pixels per millisecond, and dt is at least 1 to avoid dividing by
            // zero. For example, 30 px in 20 ms gives 1.5, which passes 0.5; with minDistance 10,
            // dx 40 and dy 25 pass because 40 > 35.
            long dt = Math.max(1, event.getEventTime() - downTime);
            float vx = (x - lastX) / dt;
            float vy = (y - lastY) / dt;
            if (Math.abs(vx) > Math.abs(vy)
                && Math.abs(vx) > 0.5f        // 最小速度阈值
                && Math.abs(dx) > Math.abs(dy) + minDistance) { // 确保水平移动明显
                beginHorizontal(target, dir, dx);
            } else {
                reset();
            }
        }
    }

    public final void beginHorizontal(@NonNull View target, int dir, float dx) {
        // A width of zero, as before layout, abandons the swipe because no offset range can be
        // derived.
        int width = Math.max(indicator.getWidth(), indicator.getMeasuredWidth());
        if (width <= 0) {
            reset();
            return;
        }

        state = State.HORIZONTAL;
        maxOffset = width * 4 / 5;
        // Example: an indicator 100 px wide gives maxOffset 80. A rightward swipe places it at
        // -10, and a leftward one places it at the target's width plus 110.
        baseOffset = dx > 0 ? -10 : target.getWidth() + width + 10;
        offset = 0;

        callback.prepare(indicator, dir);
        indicator.setTranslationX(baseOffset);
        // This applies the movement since lastX at once, so the indicator matches the finger when
        // the swipe is recognized.
        moveHorizontal(downX + dx);
    }

    public final void beginVerticalDrag(float y) {
        state = State.VERTICAL_DRAGGING;
        // The guard keeps the first values when a paused drag resumes, so the outcome is judged
        // from where the whole gesture began.
        if (!started) {
            initialOpen = callback.isOpen();
            startProgress = callback.getProgress();
            started = true;
        }
        // Moving lastY to the slop edge keeps the slop out of progress: with startY 500, y 540 and
        // slop 16, lastY becomes 516 and the first delta is 24.
        lastY = startY + Math.copySign(touchSlop, y - startY);
        callback.onDragStart();
    }

    public final void moveHorizontal(float currentX) {
        int deltaX = (int) (currentX - lastX);
        // Movement is damped to 80% with integer truncation, so a 7 px move becomes 5.
        deltaX = deltaX * 8 / 10;
        lastX = currentX;
        if (offset + deltaX > maxOffset && deltaX > 0) {
            deltaX = maxOffset - offset;
        } else if (offset + deltaX < -maxOffset && deltaX < 0) {
            deltaX = -maxOffset - offset;
        }

        // 边界检查：不允许跨越零点
        if (offset > 0 && offset + deltaX <= 0) {
            // Example: with offset 20 and a delta of -30, the delta becomes 0 and offset stays 20.
            deltaX = 0;
        } else if (offset < 0 && offset + deltaX >= 0) {
            deltaX = 0;
        }

        offset += deltaX;
        indicator.setTranslationX(baseOffset + offset);
    }

    public final void moveVertical(float currentX, float currentY) {
        int extent = callback.getExtent();
        float deltaY = currentY - lastY;
        if (extent > 0) {
            // Progress falls as the finger moves down: with extent 1000, moving up 100 px raises
            // progress by 0.1. With an extent of 0 or less, progress is left unchanged but lastY
            // still tracks the finger.
            callback.setProgress(callback.getProgress() - deltaY / extent);
            if (deltaY != 0 && (deltaY < 0
                ? callback.getProgress() >= 1f : callback.getProgress() <= 0f)) {
                // On reaching a limit, reaching 0 always pauses the drag with a fresh anchor,
                // while reaching 1 pauses it only if canDismiss allows, and otherwise ends the
                // gesture.
                boolean dismissing = callback.getProgress() <= 0f;
                callback.setDismissing(dismissing);
                if (dismissing || callback.canDismiss()) {
                    state = State.VERTICAL_PENDING;
                    startX = currentX;
                    startY = currentY;
                } else {
                    reset();
                    return;
                }
            }
        }
        lastY = currentY;
    }

    public final void finishGesture() {
        if (state == State.HORIZONTAL) {
            animateSettle();
        } else if (state == State.VERTICAL_DRAGGING) {
            // Example: startProgress 0.8 ending at 0.3 completes, startProgress 0 never completes,
            // and a gesture paused in VERTICAL_PENDING reports nothing.
            boolean shouldComplete = startProgress >= 1f ||
                (startProgress > 0f && callback.getProgress() < 0.5f);
            callback.onComplete(shouldComplete);
        }
        reset();
    }

    public final void animateSettle() {
        float progress;

        int absOffset = Math.abs(offset);
        ObjectAnimator animator;
        // A partial swipe slides back in time proportional to its share of maxOffset (40 of 80
        // takes 150 ms); a full swipe fades out over 300 ms and reports 1 for a positive offset,
        // otherwise 2.
        if (absOffset < maxOffset) {
            float offsetDistance = offset;
            progress = maxOffset == 0 ? 0f : Math.abs(offset) / (float) maxOffset;
            animator = ObjectAnimator.ofFloat(indicator, View.TRANSLATION_X,
                offsetDistance + baseOffset, baseOffset);
        } else {
            progress = 1f;
            animator = ObjectAnimator.ofFloat(indicator, View.ALPHA, 1f, 0f);
            callback.onAnimatedDirection(offset <= 0 ? 2 : 1);
        }
        this.animator = animator;
        animator.setDuration((long) (300 * progress));
        animator.start();
    }

    public final void updateAnchor(float currentX, float currentY) {
        float progress = callback.getProgress();
        // The anchor follows the finger as it moves further the wrong way, so the next valid swipe
        // is measured from the farthest point reached.
        if ((progress >= 1f ? currentY < startY : currentY > startY)) {
            startX = currentX;
            startY = currentY;
        }
    }
}

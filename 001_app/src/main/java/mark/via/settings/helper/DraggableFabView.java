/*
 * Image button that follows a drag along one axis and reports which way it was released. A touch
 * records the raw down point, blocks interception by ancestors and disables the nearest
 * GestureLayout. Moves lock an axis, choose a position code from the scaled offset and translate
 * the view inside its parent. Release either resets and, for a tap, shows a tip naming the four
 * configured fab actions, or animates back and then calls the listener; reset and releaseGesture
 * undo the translation, icon and gesture changes.
 */
package mark.via.settings.helper;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;

import unnamed.AppSettings;
import unnamed.Drawables;
import unnamed.FabIcons;
import unnamed.GestureActions;
import unnamed.GestureLayout;
import unnamed.MessageHelper;
import unnamed.SettingsStore;
import unnamed.Strings;
import unnamed.ViewUtils;

public final class DraggableFabView extends ImageView {

    // Drag axis, fixed once the finger passes the touch slop
    private static final int AXIS_HORIZONTAL = 1;
    private static final int AXIS_VERTICAL = 2;

    // Position codes reported to the listener
    private static final int POSITION_CENTER = 0;
    private static final int POSITION_LEFT = 1;
    private static final int POSITION_RIGHT = 2;
    private static final int POSITION_TOP = 4;
    private static final int POSITION_BOTTOM = 8;

    /**
     * Raw screen coordinates, so the offset stays right while the view itself is being translated.
     */
    public float downX;
    public float downY;

    /**
     * Starts at -1 so the constructor's setPosition(POSITION_CENTER) differs from it and applies
     * the first icon.
     */
    public int position = -1;
    public int dragAxis;

    public final int touchSlop;
    /**
     * 30dp of scaled offset, which takes 40dp of finger travel because moves are scaled by 0.75.
     */
    public final float dragThreshold;

    public final int edgeInset;

    public boolean dragging;
    public GestureLayout gestureHost;
    /**
     * Ancestor whose gestures are turned off during a drag and its earlier enabled state, both
     * used by releaseGesture.
     */
    public boolean wasGestureEnabled;

    public final FabPreferenceViewDelegate.OnFabPositionListener listener;

    public DraggableFabView(Context context, FabPreferenceViewDelegate.OnFabPositionListener listener) {
        super(context);

        this.listener = listener;

        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        dragThreshold = ViewUtils.dpToPx(context, 30);
        edgeInset = ViewUtils.dpToPx(context, 12);

        int padding = ViewUtils.dpToPx(context, 7);
        setPadding(padding, padding, padding, padding);
        setColorFilter(Color.WHITE);
        setBackgroundResource(Drawables.fab_background);
        setContentDescription(context.getString(Strings.fab_preference_summary));
        setFocusable(true);

        setOnClickListener(v -> {
            SettingsStore config = AppSettings.getInstance();
            String tip = context.getString(
                    Strings.fab_gesture_tip,
                GestureActions.getLabel(context, config.getFabLeftAction()),
                GestureActions.getLabel(context, config.getFabRightAction()),
                GestureActions.getLabel(context, config.getFabUpAction()),
                GestureActions.getLabel(context, config.getFabDownAction())
            );
            MessageHelper.showTip(context, tip, Drawables.tip_icon);
        });

        setPosition(POSITION_CENTER);
    }

    public void reset() {
        // Stops any running return animation so a new touch or a detach starts from a still view.
        animate().withEndAction(null);
        animate().cancel();
        dragging = false;
        dragAxis = 0;
        setTranslationX(0f);
        setTranslationY(0f);
        setPosition(POSITION_CENTER);
        releaseGesture();
    }

    @Override
    public void onDetachedFromWindow() {
        // Resetting here gives the GestureLayout its gestures back if the row is detached
        // mid-drag.
        reset();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                reset();
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                
                ViewParent parent = getParent();
                // Only the nearest GestureLayout ancestor is disabled; its previous state is saved
                // first.
                while (parent != null) {
                    if (parent instanceof GestureLayout) {
                        gestureHost = (GestureLayout) parent;
                        wasGestureEnabled = gestureHost.isGestureEnabled();
                        gestureHost.setGestureEnabled(false);
                        break;
                    }
                    parent = parent.getParent();
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (!dragging) {
                    return true;
                }
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;

                // The axis is chosen once, when the larger offset first exceeds the touch slop;
                // e.g. deltaX 20 and deltaY -5 with a slop of 8 lock horizontal, and vertical
                // motion is ignored afterwards.
                if (dragAxis == 0
                        && Math.max(Math.abs(deltaX), Math.abs(deltaY)) > touchSlop) {
                    dragAxis = Math.abs(deltaX) > Math.abs(deltaY) ? AXIS_HORIZONTAL : AXIS_VERTICAL;
                }

                float axisDelta;
                if (dragAxis == AXIS_HORIZONTAL) {
                    axisDelta = deltaX;
                } else if (dragAxis == AXIS_VERTICAL) {
                    axisDelta = deltaY;
                } else {
                    axisDelta = 0f;
                }

                // Until the scaled offset reaches dragThreshold the candidate stays centered; with
                // a 90px threshold, a finger 100px to the right gives 75 and stays centered, while
                // 120px gives 90 and selects POSITION_RIGHT.
                float positionDelta = axisDelta * 0.75f;
                int candidate = POSITION_CENTER;
                if (Math.abs(positionDelta) >= dragThreshold) {
                    if (dragAxis == AXIS_HORIZONTAL) {
                        candidate = positionDelta > 0 ? POSITION_RIGHT : POSITION_LEFT;
                    } else {
                        candidate = positionDelta > 0 ? POSITION_BOTTOM : POSITION_TOP;
                    }
                }
                setPosition(candidate);

                View parentView = (View) getParent();
                // Translation is clamped so the fab stays edgeInset inside the parent: minX puts
                // its left edge at edgeInset, maxX puts its right edge at the parent width minus
                // edgeInset.
                float minX = edgeInset - getLeft();
                float maxX = parentView.getWidth() - edgeInset - getRight();
                setTranslationX(dragAxis == AXIS_HORIZONTAL ? Math.max(minX, Math.min(maxX, positionDelta)) : 0f);

                float minY = edgeInset - getTop();
                float maxY = parentView.getHeight() - edgeInset - getBottom();
                setTranslationY(dragAxis == AXIS_VERTICAL ? Math.max(minY, Math.min(maxY, positionDelta)) : 0f);
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    return true;
                }
                // Captured before reset sets the position back to center, because the end action
                // needs the released value.
                int releasePosition = position;
                // No axis was locked, so the finger never passed the touch slop and the touch
                // counts as a tap.
                boolean tap = dragAxis == 0;
                dragging = false;
                if (releasePosition == POSITION_CENTER) {
                    reset();
                    if (tap) {
                        performClick();
                    }
                } else {
                    releaseGesture();
                    animate()
                            .translationX(0f)
                            .translationY(0f)
                            .setDuration(180L)
                            .withEndAction(() -> {
                                reset();
                                // The listener is skipped if the view left the window or was
                                // hidden while animating.
                                if (isAttachedToWindow() && getVisibility() == View.VISIBLE) {
                                    listener.onPositionChanged(releasePosition);
                                }
                            })
                            .start();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
            // A second finger aborts the drag like a cancel, and no position is reported.
            case MotionEvent.ACTION_POINTER_DOWN:
                reset();
                return true;
            default:
                return true;
        }
    }

    public final void setPosition(int newPosition) {
        if (position == newPosition) {
            return;
        }
        position = newPosition;
        FabIcons.applyIcon(this, position, AppSettings.getInstance());
    }

    public final void releaseGesture() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        if (gestureHost != null) {
            gestureHost.setGestureEnabled(wasGestureEnabled);
            gestureHost = null;
        }
    }

}

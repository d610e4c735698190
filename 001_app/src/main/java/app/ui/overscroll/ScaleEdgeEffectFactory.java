/*
 * Replaces RecyclerView's overscroll glow with a stretch: each edge effect scales the whole
 * RecyclerView along its side's axis, pivoted at the pulled edge, and springs it back to scale 1.
 * A pull grows the scale step by step through applyPull, a release starts a spring toward 1, and
 * an absorbed fling stretches briefly and then settles. The scale and pivot live on the view, so
 * effects created for different sides read and write the same values.
 */
package app.ui.overscroll;

import android.graphics.Canvas;
import android.widget.EdgeEffect;

import androidx.recyclerview.widget.RecyclerView;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

public class ScaleEdgeEffectFactory extends RecyclerView.EdgeEffectFactory {

    /**
     * Creates an {@link EdgeEffect} that scales the recycler view instead of drawing a glow.
     *
     * @param recyclerView the RecyclerView that this EdgeEffect will be
     *                     associated with.
     * @param side         One of the EdgeEffectFactory DIRECTION_ constants.
     * @return a new scaling EdgeEffect
     */
    @Override
    public EdgeEffect createEdgeEffect(final RecyclerView recyclerView, final int side) {
        return new EdgeEffect(recyclerView.getContext()) {

            public SpringAnimation mSpring = null;
            public boolean mReleased = false;

            @Override
            public boolean draw(Canvas canvas) {
                // nothing to draw, the view itself is scaled
                return false;
            }

            @Override
            public boolean isFinished() {
                return mSpring == null || !mSpring.isRunning();
            }

            // On the first pull from scale 1 the pivot moves to this side's edge and mReleased is
            // set, so later pulls in the same gesture keep that pivot; onRelease clears the flag.
            public final void applyPull(float pull) {
                float scale = getScale();
                if (!mReleased && scale == 1) { // first pull
                    mReleased = true;
                    setPivotToEdge();
                }
                float distanceSpan = 1.05f;
                // If the pivot sits on another side, remaining is -(scale - 1), which pulls the
                // scale back toward 1; otherwise it is the gap up to 1.05. Example at scale 1 with
                // pull 0.1: remaining 0.05, delta 0.05 / 0.05 * 0.1 * 0.15 = 0.015, scale 1.015;
                // the next 0.1 pull gives remaining 0.035, delta 0.0105, scale 1.0255.
                float remaining = getPivotSide() != side ? -(scale - 1) : distanceSpan - scale;
                float delta = remaining / 0.05f * pull * 0.15f;
                if (delta != 0) {
                    setScale(scale + delta);
                }
                // A spring still running from a release or a fling is cancelled so it does not
                // fight the finger-driven scale.
                if (mSpring != null) { // cancel the running spring
                    mSpring.cancel();
                }
            }

            @Override
            public void onPull(float deltaDistance) {
                super.onPull(deltaDistance);
                applyPull(deltaDistance);
            }

            @Override
            public void onPull(float deltaDistance, float displacement) {
                super.onPull(deltaDistance, displacement);
                applyPull(deltaDistance);
            }

            @Override
            public void onRelease() {
                super.onRelease();
                mReleased = false;

                // At scale 1 no spring is made, and isFinished keeps reporting true because
                // mSpring is null or not running.
                if (getScale() != 1) {
                    mSpring = createSpring();
                    mSpring.start();
                }
            }

            @Override
            public void onAbsorb(int velocity) {
                super.onAbsorb(velocity);

                // A fling can hit the edge without any pull, so the pivot is set here as well.
                setPivotToEdge();

                float finalScale = 1;
                final float targetScale;
                float maxStretch = 0.05f;
                float velocityScale = 20000;

                // The stretch is velocity / 20000 * 0.25, capped at 0.05: velocity 2000 gives
                // 0.025 (target 1.025), and 4000 or more reaches the cap of 1.05.
                float stretch = Math.min(maxStretch, velocity / velocityScale * 0.25f);
                targetScale = finalScale + stretch;

                if (mSpring != null) {
                    mSpring.cancel();
                }
                mSpring = createSpring();
                // This replaces the spring's final position of 1 with the stretch target.
                mSpring.animateToFinalPosition(targetScale); // set final position, will trigger animation
                mSpring.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd(DynamicAnimation animation, boolean canceled,
                                               float value, float velocity) {
                        // Only a stretch that ends uncancelled settles back with a fresh spring
                        // toward 1; if a pull cancelled it, applyPull owns the scale.
                        if (!canceled) { // settle back to scale 1 after the stretch
                            mSpring = createSpring();
                            mSpring.start();
                        }
                    }
                });
                mSpring.start();
            }

            // Every spring animates the view's scale on this side's axis toward 1; a damping ratio
            // below 1 lets it overshoot slightly before resting.
            public final SpringAnimation createSpring() {
                return new SpringAnimation(
                        recyclerView,
                        isHorizontal() ? DynamicAnimation.SCALE_X : DynamicAnimation.SCALE_Y
                ).setSpring(
                        new SpringForce().setFinalPosition(1f) // final scale factor (set on onAbsorb)
                        .setDampingRatio(0.75f)
                        .setStiffness(200) // spring constant
                );
            }

            public final void setPivotToEdge() {
                if (isHorizontal()) {
                    // Left and top pivot at 0, right and bottom at the full width or height, so
                    // the pulled edge stays fixed while the view stretches away from it.
                    recyclerView.setPivotX(side == DIRECTION_LEFT ? 0 : recyclerView.getWidth());
                } else {
                    recyclerView.setPivotY(side == DIRECTION_TOP ? 0 : recyclerView.getHeight());
                }
            }

            public final boolean isHorizontal() {
                return side == DIRECTION_LEFT || side == DIRECTION_RIGHT;
            }

            public final float getScale() {
                return isHorizontal() ? recyclerView.getScaleX() : recyclerView.getScaleY();
            }

            public final int getPivotSide() {
                if (isHorizontal()) {
                    // A pivot of exactly 0 counts as left or top and any other value as right or
                    // bottom, matching the two values setPivotToEdge sets.
                    return recyclerView.getPivotX() == 0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
                } else {
                    return recyclerView.getPivotY() == 0 ? DIRECTION_TOP : DIRECTION_BOTTOM;
                }
            }

            public final void setScale(float scale) {
                // Clamped to the range 0.5 to 1.8.
                scale = Math.min(1.8f, Math.max(scale, 0.5f)); // keep the scale within bounds
                if (isHorizontal()) {
                    recyclerView.setScaleX(scale);
                } else {
                    recyclerView.setScaleY(scale);
                }
            }


        };
    }

}

/*
 * Builds a horizontal toolbar of a security icon, a weighted title label, a secondary icon hidden
 * at first, and a status icon, all routing clicks and long clicks to listeners set later. The
 * security icon is chosen from secureConnection and incognito, or temporarily replaced by a
 * highlight icon that pulses and reverts after three seconds. setSecureCnnection skips work when
 * its flag is unchanged, so setIncognitoModeEnabled, updateSecureState and flashHighlight invert
 * secureConnection first to force the icon to be reapplied. hideRunnable and animatorRef hold the
 * pending revert and the pulse so that either path can cancel them.
 */
package mark.via.common.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmeno.support.utils.ColorUtils;
import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.ResourceUtils;

import androidx.core.view.ViewCompat;

import builder.ViewBuilder;

import icons.IconLoader;

import java.lang.ref.WeakReference;

import listener.ViewClickListener;

import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.ThemeAttrIds;

import theme.ThemeColors;

import util.ViewStyles;

public class SecureToolbarView extends LinearLayout {
    /**
     * Ids are generated once per class load and shared by all instances; setIconTints looks the
     * icons up by them.
     */
    public static final int primaryIconId = ColorUtils2.generateViewId();
    public static final int secondaryIconId = ColorUtils2.generateViewId();
    public static final int tertiaryIconId = ColorUtils2.generateViewId();
    public static final int labelId = ColorUtils2.generateViewId();
    /**
     * Read at click time by the wrapper listeners built in initViews, so setting them after
     * construction still takes effect.
     */
    public View.OnClickListener itemClickListener;
    public View.OnLongClickListener itemLongClickListener;
    public ImageView primaryIcon;
    public ImageView secondaryIcon;
    public ImageView statusIcon;
    public TextView titleView;
    public boolean secureConnection;
    public boolean blocked;
    public boolean warning;
    public boolean incognito;
    public boolean highlighted;
    /**
     * Pending revert posted on primaryIcon; set by flashHighlight(true) and cleared by
     * setSecureCnnection.
     */
    public Runnable hideRunnable = null;
    /**
     * Weak reference to the running pulse; cancelPulse treats a cleared reference as already
     * finished.
     */
    public WeakReference<ValueAnimator> animatorRef = null;

    public SecureToolbarView(Context context) {
        this(context, null);
    }

    public SecureToolbarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecureToolbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Builds a toolbar-width, full-height icon with the given id, description and image, wired to
     * the shared listeners.
     */
    public final ImageView createIcon(int iconId, int iconRes, int titleRes, int contentRes, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        return new ViewBuilder<>(new ImageView(getContext()), new LayoutParams(ResourceUtils.getDimensionPixelSize(getContext(), DimenIds.toolbar_icon_width), LayoutParams.MATCH_PARENT))
                .id(iconId)
                .contentDescription(titleRes)
                .padding(ResourceUtils.getDimensionPixelSize(getContext(), DimenIds.toolbar_icon_padding))
                .background(DrawableIds.bg_toolbar_icon)
                .apply(view -> {
                    view.setImageDrawable(IconLoader.load(getContext(), iconRes, contentRes));
                    view.setOnClickListener(clickListener);
                    view.setOnLongClickListener(longClickListener);
                    ViewStyles.styleIcon(view);
                })
                .build();
    }

    /**
     * Zero width with weight 1 makes the title take all the width the icons leave.
     */
    public final TextView createLabel(View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        return new ViewBuilder<>(new TextView(getContext()), new LayoutParams(0, LayoutParams.MATCH_PARENT))
                .id(labelId)
                .weight(1.0F)
                .background(DrawableIds.bg_toolbar_title)
                .apply(view -> {
                    view.setGravity(Gravity.CENTER_VERTICAL);
                    view.setTextColor(ColorUtils.resolveColor(getContext(), ThemeAttrIds.textColorPrimary));
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeColors.titleTextSize(getContext()));
                    view.setText(ResourceIds.default_title);
                    view.setOnClickListener(clickListener);
                    view.setOnLongClickListener(longClickListener);
                    ViewStyles.styleText(view);
                    ViewStyles.styleLabel(view);
                })
                .build();
    }

    /**
     * Cancels the pulse if it is still referenced, which resets the icon scale through the cancel
     * listener; the reference is dropped either way.
     */
    public final void cancelPulse() {
        if (animatorRef == null) return;
        ValueAnimator animator = animatorRef.get();
        if (animator == null) {
            animatorRef = null;
            return;
        }
        animator.cancel();
        animatorRef = null;
    }

    public final void initViews() {
        setOrientation(HORIZONTAL);
        // A long click counts as unhandled while no long-click listener is set.
        ViewClickListener clickListener = new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onClick(view);
                }
            }
        };
        View.OnLongClickListener longClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return itemLongClickListener != null && itemLongClickListener.onLongClick(v);
            }
        };
        primaryIcon = createIcon(primaryIconId, DrawableIds.ic_insecure, ResourceIds.site_info, ResourceIds.icon_insecure, clickListener, longClickListener);
        secondaryIcon = createIcon(secondaryIconId, DrawableIds.ic_toolbar_secondary, ResourceIds.secondary_action, ResourceIds.icon_toolbar_secondary, clickListener, longClickListener);
        // Starts hidden; setSecondaryVisible shows it.
        secondaryIcon.setVisibility(GONE);
        statusIcon = createIcon(tertiaryIconId, DrawableIds.ic_status, ResourceIds.status, ResourceIds.icon_status, clickListener, longClickListener);
        titleView = createLabel(clickListener, longClickListener);
        // Left to right: security icon, title, secondary icon, status icon.
        addView(primaryIcon);
        addView(titleView);
        addView(secondaryIcon);
        addView(statusIcon);
    }

    public void setIconTints(int tint, int textColor) {
        ColorUtils2.tintImages(tint, (ImageView) findViewById(secondaryIconId), (ImageView) findViewById(tertiaryIconId), (ImageView) findViewById(primaryIconId));
        titleView.setTextColor(textColor);
    }

    public void setIncognitoModeEnabled(boolean on) {
        // Same mode returns early; otherwise the icon is redrawn for the current secure flag in
        // the new mode.
        if (on == incognito) {
            return;
        }
        incognito = on;
        // Flip the state so setSecureCnnection re-applies the icon.
        secureConnection = !secureConnection;
        setSecureCnnection(!secureConnection);
    }

    public void setOnItemClickListener(View.OnClickListener viewOnClickListener) {
        itemClickListener = viewOnClickListener;
    }

    public void setOnItemLongClickListener(View.OnLongClickListener viewOnLongClickListener) {
        itemLongClickListener = viewOnLongClickListener;
    }

    public void setSecureCnnection(boolean secure) {
        // An active highlight forces the update even when secure is unchanged, so any new security
        // state also ends the highlight.
        if (!highlighted && this.secureConnection == secure) {
            return;
        }
        highlighted = false;
        secureConnection = secure;
        primaryIcon.setContentDescription(getContext().getString(ResourceIds.site_info));
        // Incognito only changes the secure icon; an insecure connection shows the same icon in
        // both modes.
        if (incognito && secureConnection) {
            primaryIcon.setImageDrawable(IconLoader.load(getContext(), DrawableIds.ic_secure_incognito, ResourceIds.icon_secure_incognito));
        } else if (secureConnection) {
            primaryIcon.setImageDrawable(IconLoader.load(getContext(), DrawableIds.ic_secure, ResourceIds.icon_secure));
        } else {
            primaryIcon.setImageDrawable(IconLoader.load(getContext(), DrawableIds.ic_insecure, ResourceIds.icon_insecure));
        }
        if (hideRunnable != null) {
            // Stop the pending highlight reset and its pulse animation.
            cancelPulse();
            primaryIcon.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
    }

    public void setTitle(String title) {
        // Only replaces text that differs from the new title.
        if (titleView.getText() != null && !titleView.getText().equals(title)) {
            titleView.setText(title);
        }
    }

    public void setSecondaryVisible(boolean visible, boolean animate) {
        // Cancelling first stops a running hide or show so it does not carry on after the new
        // state is set.
        ViewCompat.animate(secondaryIcon).cancel();
        if (!animate) {
            secondaryIcon.setVisibility(visible ? VISIBLE : GONE);
            return;
        }
        if (!visible) {
            // Hide slides the icon right by its own width while fading out over 150 ms, then makes
            // it GONE.
            ViewCompat.animate(secondaryIcon)
                    .translationX(secondaryIcon.getWidth())
                    .alpha(0.0F)
                    .setDuration(150L)
                    .setInterpolator(ThemeColors.defaultInterpolator())
                    .withEndAction(() -> secondaryIcon.setVisibility(GONE))
                    .start();
        } else {
            // Show makes the icon VISIBLE at the start so it can animate back to its resting
            // position and full opacity.
            ViewCompat.animate(secondaryIcon)
                    .translationX(0.0F)
                    .alpha(1.0F)
                    .setDuration(150L)
                    .setInterpolator(ThemeColors.defaultInterpolator())
                    .withStartAction(() -> secondaryIcon.setVisibility(VISIBLE))
                    .start();
        }
    }

    public boolean isBlocked() {
        return this.blocked;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isWarning() {
        return warning;
    }

    public void updateSecureState(boolean secureConnection, boolean incognito) {
        // No icon change is needed when the secure flag is unchanged and either the connection is
        // insecure, where incognito does not affect the icon, or incognito is also unchanged; the
        // new incognito value is still stored.
        if (this.secureConnection == secureConnection
                && (!secureConnection || this.incognito == incognito)) {
            this.incognito = incognito;
            return;
        }
        this.incognito = incognito;
        // Stored as the opposite so the unchanged check in setSecureCnnection passes and the icon
        // is reapplied.
        this.secureConnection = !secureConnection;
        setSecureCnnection(secureConnection);
    }

    public void updateStatusIcon(boolean blocked, boolean warning) {
        // Unchanged flags return early; blocked takes precedence over warning, and with neither
        // the default status icon and description are restored.
        if (blocked == this.blocked && warning == this.warning) {
            return;
        }
        this.blocked = blocked;
        this.warning = warning;
        if (blocked) {
            statusIcon.setImageDrawable(IconLoader.load(getContext(), DrawableIds.ic_search, ResourceIds.icon_search));
            statusIcon.setContentDescription(getContext().getString(ResourceIds.status));
        } else if (warning) {
            statusIcon.setImageDrawable(IconLoader.load(getContext(), DrawableIds.ic_warning, ResourceIds.icon_warning));
            statusIcon.setContentDescription(getContext().getString(ResourceIds.warning));
        } else {
            statusIcon.setImageDrawable(IconLoader.load(getContext(), DrawableIds.ic_status, ResourceIds.icon_status));
            statusIcon.setContentDescription(getContext().getString(ResourceIds.status));
        }
    }

    public final void startPulse() {
        cancelPulse();
        // Scales the security icon from 1.0 up to 1.15 and back over 1200 ms, after cancelling any
        // earlier pulse.
        final ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 1.15f, 1.0f);
        animator.addUpdateListener(animation -> {
            float value = Float.parseFloat(animation.getAnimatedValue().toString());
            primaryIcon.setScaleX(value);
            primaryIcon.setScaleY(value);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                primaryIcon.setScaleX(1.0F);
                primaryIcon.setScaleY(1.0F);
            }
        });
        animator.setInterpolator(ThemeColors.defaultInterpolator());
        animator.setDuration(1200L);
        animator.start();
        // Only a weak reference is kept; cancelPulse copes with the animator already being
        // collected.
        animatorRef = new WeakReference<>(animator);
    }

    public void flashHighlight(boolean on) {
        // Ending a highlight that is not active does nothing.
        if (!on && !highlighted) return;
        highlighted = on;
        if (!on) {
            // highlighted is already false here, so inverting the flag makes setSecureCnnection
            // redraw the normal icon and clear the pending revert and the pulse.
            secureConnection = !secureConnection;
            setSecureCnnection(!secureConnection);
            return;
        }
        primaryIcon.setContentDescription(getContext().getString(ResourceIds.highlight));
        primaryIcon.setImageDrawable(IconLoader.load(getContext(), DrawableIds.ic_highlight, ResourceIds.icon_highlight));
        // A repeated highlight replaces the pending revert, so the countdown restarts: calls at 0
        // s and 2 s revert at 5 s.
        if (hideRunnable != null) {
            primaryIcon.removeCallbacks(hideRunnable);
        }
        hideRunnable = () -> flashHighlight(false);
        primaryIcon.postDelayed(hideRunnable, 3000L);
        startPulse();
    }
}

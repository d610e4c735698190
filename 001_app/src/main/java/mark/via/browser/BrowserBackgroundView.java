/*
 * Assembles a layered browser screen inside a FrameLayout. A RelativeLayout root holds the content
 * frame, a thin progress bar, a dim layer, an overlay container, top and bottom panels and an
 * icon, added in that order so later ones draw on top. A WindowBackgroundDrawable is registered
 * with WindowBackgroundRegistry and is shown either in a background image view inserted beneath
 * the root or as the window background; setBackgroundImageEnabled swaps in a recolored, freshly
 * registered copy on each switch. showOverlay and hideOverlay work as a pair that dims the
 * content, blocks or restores its focus, and applies or clears blur. The constructor runs
 * initViews, and every other method relies on the views it creates.
 */
package mark.via.browser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.resources.ColorIds;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.IntegerIds;
import app.resources.ResourceIds;
import app.resources.ThemeAttrIds;
import app.WindowBackgroundRegistry;
import util.BlurUtils;

import repository.AppRepository;

import com.valmeno.support.utils.ColorUtils;
import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.ResourceUtils;
import com.valmeno.support.utils.StateDrawableBuilder;
import com.valmeno.support.widget.ProgressUpdater;

import mark.via.common.widget.AspectFitImageView;

import builder.ViewBuilder;

import logging.Logger;

import theme.ThemeColors;

import androidx.core.view.ViewCompat;

public class BrowserBackgroundView extends FrameLayout
{
    /**
     * Stays null until setBackgroundImageEnabled(true) creates it, and goes back to null when that
     * method disables it; setWindowColor only touches the window while it is non-null.
     */
    public ImageView backgroundImageView;

    public FrameLayout contentFrame, overlayContainer;
    public LinearLayout topPanel, bottomPanel;
    public RelativeLayout root;
    /**
     * setBackgroundImageEnabled replaces this with a recolored copy and registers each copy again,
     * so code holding an earlier reference keeps the old drawable.
     */
    public WindowBackgroundDrawable windowBackground = new WindowBackgroundDrawable();
    public ProgressBar progressBar;
    public ProgressUpdater progressUpdater;
    public ImageView iconView;
    public View dimView;

    public BrowserBackgroundView(Context context)
    {
        super(context);
        initViews();
    }

    public boolean isBackgroundActive()
    {
        return windowBackground.isActive();
    }

    /**
     * Returns false when the dim layer is already GONE. Otherwise it restores focus in the content
     * frame, fades the dim layer to alpha 0, and clears blur at once rather than after the fade.
     */
    public boolean hideOverlay()
    {
        if (dimView.getVisibility() == GONE)
            return false;

        contentFrame.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        ViewCompat.animate(dimView)
                .alpha(0)
                .setDuration(getResources().getInteger(IntegerIds.animation_duration))
                .withEndAction(() -> dimView.setVisibility(GONE))
                .start();

        BlurUtils.clearBlur(contentFrame, backgroundImageView);
        return true;
    }

    /**
     * Builds every child view and registers the background drawable; the constructor calls it
     * once. The RelativeLayout rules point at sibling ids, so the ids set with .id() here are what
     * position the views against each other.
     */
    public final void initViews()
    {
        // These locals hold the view ids handed to .id() below and reused as anchors in the rule
        // calls.
        final int overlayBgColor = ResourceIds.overlay_container;
        final int overlayForeColor = ResourceIds.content_frame;
        final int dimOverlayColor = ResourceIds.dim_view;
        final int screenPadding = ResourceIds.top_panel;
        final int magicDimension = ResourceIds.bottom_panel;

        root = new ViewBuilder<>(new RelativeLayout(getContext()),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                .build();

        // Takes two rules anchored on the top and bottom panel ids, so it is placed relative to
        // both panels; the overlay container uses the same pair.
        contentFrame = new ViewBuilder<>(new FrameLayout(getContext()),
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                .id(overlayForeColor)
                .rule(32, screenPadding)
                .rule(64, magicDimension)
                .fitsSystemWindows(true)
                .build();

        // A horizontal bar with range 0 to 100 that starts GONE at 0 and is anchored on the top
        // panel id; setProgress reaches it through progressUpdater.
        progressBar = new ViewBuilder<>(new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal),
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                .height(1, 3)
                .rule(32, screenPadding)
                .fitsSystemWindows(true)
                .backgroundColor(0)
                .apply(progressBar -> {
                    progressBar.setProgress(0);
                    progressBar.setMax(100);
                    progressBar.setIndeterminate(false);
                    progressBar.setVisibility(GONE);

                    // Taken from ThemeColors; setNightModeEnabled loads it again so it follows the
                    // current theme.
                    progressBar.setProgressDrawable(ThemeColors.getProgressDrawable(getContext()));
                })
                .build();

        // The normal state uses the dim_background resource color and the pressed state a fixed
        // color; setDimEnabled later replaces this drawable with a plain ColorDrawable.
        final Drawable states = new StateDrawableBuilder()
                .setNormalColor(ResourceUtils.getColor(getContext(), ColorIds.dim_background))
                .setPressedColor(1887469696)
                .build();

        // Starts at alpha 0 and GONE, so showOverlay fades it in from transparent.
        dimView = new ViewBuilder<>(new View(getContext()), new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                .id(dimOverlayColor)
                .rule(144, overlayForeColor)
                .contentDescription(ResourceIds.dim_view_description)
                .background(states)
                .apply(dimView -> {
                    dimView.setAlpha(0f);
                    dimView.setVisibility(GONE);
                })
                .build();

        // Added after dimView, so anything placed here is drawn above the dim layer.
        overlayContainer = new ViewBuilder<>(new FrameLayout(getContext()), new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                .id(overlayBgColor)
                .rule(32, screenPadding)
                .rule(64, magicDimension)
                .build();

        // Its id is the anchor for the content frame, progress bar and overlay container rules.
        topPanel = new ViewBuilder<>(new LinearLayout(getContext()), new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                .id(screenPadding)
                .apply(view -> view.setOrientation(LinearLayout.VERTICAL))
                .build();

        final int maximumPadding = 128;
        // Its background comes from the theme attribute panel_background, resolved once while the
        // view is built.
        bottomPanel = new ViewBuilder<>(new LinearLayout(getContext()), new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                .id(magicDimension)
                .parentRule(maximumPadding)
                .backgroundColor(ColorUtils.resolveColor(getContext(), ThemeAttrIds.panel_background))
                .apply(view -> view.setOrientation(LinearLayout.VERTICAL))
                .build();

        // The elevation is in dp and is converted with dpToPx; setElevation exists only from API
        // 21, hence the version check.
        final float elevation = 12;
        iconView = new ViewBuilder<>(new ImageView(getContext()), new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
                .widthPx(ResourceUtils.getDimensionPixelSize(getContext(), DimenIds.icon_width))
                .heightPx(ResourceUtils.getDimensionPixelSize(getContext(), DimenIds.icon_height))
                .margin(1, 20)
                .contentDescription(ResourceIds.icon_description)
                .parentRule(144)
                .paddingPx(ResourceUtils.getDimensionPixelSize(getContext(), DimenIds.icon_padding))
                .imageResource(DrawableIds.icon)
                .apply(imageView -> {
                    // INVISIBLE rather than GONE keeps the icon's space in the layout while it is
                    // hidden.
                    imageView.setVisibility(android.view.View.INVISIBLE);

                    ColorUtils2.tint(Color.WHITE, imageView);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        imageView.setElevation(ColorUtils2.dpToPx(getContext(), elevation));
                })
                .build();

        // The order of these addView calls is the drawing order: content, progress bar and dim
        // layer first, then the overlay container, the panels, and the icon on top.
        root.addView(contentFrame);
        root.addView(progressBar);
        root.addView(dimView);

        root.addView(overlayContainer);
        root.addView(topPanel);
        root.addView(bottomPanel);
        root.addView(iconView);

        addView(root);

        // Created only after the bar exists, because it wraps that bar.
        progressUpdater = new ProgressUpdater(progressBar);

        // Registers the first drawable; later copies are registered in setBackgroundImageEnabled.
        WindowBackgroundRegistry.getInstance().register(windowBackground);
    }

    /**
     * The color always goes into the drawable. The window is painted with a plain ColorDrawable
     * only when the call is not animated and a background image view exists. In that case a color
     * of 0 is replaced by the repository's window color, and a repository value of -1 is replaced
     * by the theme background. Example: setWindowColor(0, false) with the repository returning -1
     * paints the window with the theme background, while the drawable keeps 0.
     */
    public void setWindowColor(int color, boolean animated)
    {
        windowBackground.setColor(color);
        if (!animated && backgroundImageView != null)
        {
            Window window = ColorUtils2.getWindow(getContext());
            if (window != null)
            {
                if (color == 0)
                {
                    color = AppRepository.getInstance().getWindowBackgroundColor();
                    if (color == -1)
                        color = ThemeColors.getBackgroundColor(getContext());
                }
                window.setBackgroundDrawable(new ColorDrawable(color));
            }
        }
    }

    /**
     * Returns false only when the dim layer is visible and focus is already blocked. It blocks and
     * clears focus in the content frame so nothing inside can hold focus while dimmed, then fades
     * the dim layer in. When BlurUtils reports that blur was applied, the target alpha is 0.5
     * instead of 1.
     */
    public boolean showOverlay()
    {
        if (dimView.getVisibility() == VISIBLE
                && contentFrame.getDescendantFocusability() == FOCUS_BLOCK_DESCENDANTS)
            return false;

        contentFrame.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        contentFrame.clearFocus();

        final float factor = BlurUtils.applyBlur(contentFrame, backgroundImageView) ? 0.5f : 1;

        ViewCompat.animate(dimView)
                .alpha(factor)
                .setDuration(getResources().getInteger(IntegerIds.animation_duration))
                .withStartAction(() -> dimView.setVisibility(VISIBLE))
                .start();

        return true;
    }

    /**
     * Enabled uses a fixed color and disabled uses 0, which is fully transparent. The check skips
     * the call when a ColorDrawable already shows that color. The state drawable from initViews is
     * not a ColorDrawable, so the first call always replaces it.
     */
    public void setDimEnabled(boolean enabled)
    {
        final int dimColor = 1887469696;
        final int color = enabled ? dimColor : 0;

        // Skip if the color is already applied
        Drawable current = dimView.getBackground();
        if (current instanceof ColorDrawable)
        {
            int currentColor = ((ColorDrawable) current).getColor();
            if (currentColor == color) return;
        }

        dimView.setBackgroundColor(color);
    }

    /**
     * Enabling creates the image view on first use at child index 0, beneath the root, then hands
     * it the drawable if it is not already showing it. Disabling clears and detaches the image
     * view, then moves the drawable onto the window if the decor view is not already using it.
     * Each switch replaces windowBackground with a copy colored with the theme background and
     * registers that copy.
     */
    public void setBackgroundImageEnabled(boolean enabled)
    {
        if (enabled)
        {
            if (backgroundImageView == null)
            {
                backgroundImageView = new AspectFitImageView(getContext());
                backgroundImageView.setLayoutParams(
                        new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                addView(backgroundImageView, 0);
            }

            if (windowBackground != backgroundImageView.getDrawable())
            {
                // Runs before the copy is made and while backgroundImageView is non-null, so the
                // old drawable's color reaches the window.
                setWindowColor(windowBackground.getColor(), false);

                windowBackground = windowBackground.copyWithColor(ThemeColors.getBackgroundColor(getContext()));
                WindowBackgroundRegistry.getInstance().register(windowBackground);
                backgroundImageView.setImageDrawable(windowBackground);
                ((AspectFitImageView) backgroundImageView).refreshMatrix();
                Logger.log("set view background");
            }
        }
        else
        {
            if (backgroundImageView != null)
            {
                // The drawable is cleared first, then the view is removed from whichever parent
                // holds it.
                ColorUtils2.setDrawable(backgroundImageView, null);

                ViewGroup parent = (ViewGroup) backgroundImageView.getParent();
                if (parent != null)
                    parent.removeView(backgroundImageView);
                backgroundImageView = null;
            }

            // When no window is found, the drawable is left where it is.
            Window window = ColorUtils2.getWindow(getContext());
            if (window != null
                    && windowBackground != window.getDecorView().getBackground())
            {
                windowBackground = windowBackground.copyWithColor(ThemeColors.getBackgroundColor(getContext()));
                WindowBackgroundRegistry.getInstance().register(windowBackground);
                window.setBackgroundDrawable(windowBackground);
                Logger.log("set window background");
            }
        }
    }

    public void setBlurEnabled(boolean enabled)
    {
        // Hands this whole view to BlurUtils.
        BlurUtils.setBlurEnabled(this, enabled);
    }

    public void setNightModeEnabled(boolean enabled)
    {
        // Reloads the progress drawable from the current theme.
        progressBar.setProgressDrawable(ThemeColors.getProgressDrawable(getContext()));
    }

    public void setProgress(int progress)
    {
        // Goes through ProgressUpdater rather than setting the bar directly.
        progressUpdater.setProgress(progress);
    }

    public void setWindowBackgroundImage(Drawable image)
    {
        // The image goes into the shared drawable. The matrix is refreshed only while an
        // AspectFitImageView exists, because instanceof is false for null.
        windowBackground.setImage(image);
        if (backgroundImageView instanceof AspectFitImageView)
            ((AspectFitImageView) backgroundImageView).refreshMatrix();
    }

    public void setWindowFilterColor(int filterColor)
    {
        // Forwards the filter color to the shared drawable.
        windowBackground.setFilterColor(filterColor);
    }

}

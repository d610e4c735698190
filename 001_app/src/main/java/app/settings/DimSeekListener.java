/*
 * Turns the shade seek bar position into a translucent black overlay on the preview frame while
 * the user drags. The overlay shows at once, but the value is written to the fragment's settings
 * only when the drag ends, and AppSettings is then marked as changed.
 */
package app.settings;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.valmeno.support.utils.DrawableBuilder;
import com.valmeno.support.utils.ResourceUtils;

import app.resources.DimenIds;

import prefs.AppSettings;

public class DimSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final ShadeSettingFragment fragment;
    public final FrameLayout layout;

    public DimSeekListener(ShadeSettingFragment fragment, FrameLayout layout) {
        this.fragment = fragment;
        this.layout = layout;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Drawable d = new DrawableBuilder()
                .setCornerRadius(ResourceUtils.getDimension(fragment.requireContext(), DimenIds.shade_preview_radius))
                .setColor(Color.argb(progress, 0, 0, 0))
                .build();
        layout.setForeground(d);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        ShadeSettingFragment.getSettings(fragment).setShadeAlpha(seekBar.getProgress());
        AppSettings.getInstance().setChanged(true);
    }
}

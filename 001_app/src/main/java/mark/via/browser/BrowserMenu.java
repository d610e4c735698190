/*
 * wrap puts a bar with a single menu button above the page. Each tap builds a new PopupMenu and
 * maps the id of the chosen item to a fragment method or a FragmentUtils.open call. The menu reads
 * the fragment's customTab, tabManager, marker and pageBridge, so it works only after the fragment
 * has created its view. applyShade is separate: BrowserFragment calls it on resume and when it is
 * unhidden, to lay translucent black over the page as its foreground.
 */
package mark.via.browser;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.valmeno.support.utils.FragmentUtils;

import app.resources.ResourceIds;
import app.settings.SettingsSearchFragment;
import app.settings.ShadeSettingFragment;
import mark.via.R;

/**
 * The browser screen's menu: a plain bar with a menu button over the page. It opens the settings
 * home, the screens nothing else opens (the shade), the downloads and a new tab, and starts the
 * page tools (read aloud, reader mode and its style, the element marker). Also applies the shade
 * to the page.
 */
public final class BrowserMenu {
    private BrowserMenu() {
    }

    /**
     * This is the same layout as AddressBar.wrap: with height 0 and weight 1 the page fills the
     * space below the bar.
     */
    public static View wrap(BrowserFragment fragment, View page) {
        LinearLayout root = new LinearLayout(page.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(page.getContext());
        bar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        Button button = new Button(page.getContext());
        button.setId(R.id.browser_menu);
        button.setText("\u22ee");
        button.setContentDescription(page.getContext().getString(ResourceIds.setting_search));
        button.setOnClickListener(v -> show(fragment, v));
        bar.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    /**
     * The menu is built on every tap, so its items follow the fragment's customTab flag at that
     * moment.
     */
    private static void show(BrowserFragment fragment, View anchor) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.getMenu().add(0, R.id.menu_settings, 0, ResourceIds.settings);
        menu.getMenu().add(0, R.id.menu_shade, 1, ResourceIds.setting_shade);
        // The new tab item appears only outside a Custom Tab, because onViewCreated returns before
        // tabManager is assigned in a Custom Tab, and this item's handler uses tabManager.
        if (!fragment.customTab) {
            menu.getMenu().add(0, R.id.menu_new_tab, 2, R.string.menu_new_tab);
        }
        menu.getMenu().add(0, R.id.menu_downloads, 3, ResourceIds.downloads);
        menu.getMenu().add(0, R.id.menu_read_aloud, 4, R.string.read_aloud);
        menu.getMenu().add(0, R.id.menu_read_mode, 5, R.string.read_mode);
        menu.getMenu().add(0, R.id.menu_read_mode_style, 6, ResourceIds.readModeStyle);
        menu.getMenu().add(0, R.id.menu_marker, 7, R.string.menu_marker);
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menu_settings) {
                FragmentUtils.open(fragment, SettingsSearchFragment.class);
            } else if (item.getItemId() == R.id.menu_shade) {
                FragmentUtils.open(fragment, ShadeSettingFragment.class);
            } else if (item.getItemId() == R.id.menu_new_tab) {
                // Passes no URL; onTabsChanged loads the home page when the current tab's URL is
                // null.
                fragment.tabManager.open(null);
            } else if (item.getItemId() == R.id.menu_downloads) {
                // Goes through the same downloader intent as a download notification, so both open
                // the same downloads screen.
                fragment.handleIntent(new Intent(BrowserFragment.ACTION_DOWNLOADER));
            } else if (item.getItemId() == R.id.menu_read_aloud) {
                fragment.readAloud();
            } else if (item.getItemId() == R.id.menu_read_mode) {
                fragment.toggleReadMode();
            } else if (item.getItemId() == R.id.menu_read_mode_style) {
                fragment.editReadModeStyle();
            } else if (item.getItemId() == R.id.menu_marker) {
                // The marker gets the bridge's secret, the same one the page scripts receive in
                // onPageFinished.
                fragment.marker.start(fragment.pageBridge.getSecret());
            }
            // Returns true for every item, including ids not matched above, which marks the click
            // as handled.
            return true;
        });
        menu.show();
    }

    /** Alpha 0-154 of black over the page. */
    public static void applyShade(View page, int alpha) {
        if (page != null) {
            // An alpha of 0 or less removes the foreground instead of drawing a transparent one;
            // alpha 154 gives black at about 60% opacity (154/255 ≈ 0.60).
            page.setForeground(alpha > 0 ? new ColorDrawable(Color.argb(alpha, 0, 0, 0)) : null);
        }
    }
}

package mark.via.browser;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.valmeno.support.utils.FragmentUtils;

import app.resources.ResourceIds;
import app.settings.SettingsSearchFragment;
import app.settings.ShadeSettingFragment;
import mark.via.R;

/**
 * The browser screen's menu: a plain bar with a menu button over the page. It opens the settings
 * home and the screens nothing else opens (the shade). Also applies the shade to the page.
 */
public final class BrowserMenu {
    private BrowserMenu() {
    }

    public static View wrap(Fragment fragment, View page) {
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

    private static void show(Fragment fragment, View anchor) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.getMenu().add(0, R.id.menu_settings, 0, ResourceIds.setting_search);
        menu.getMenu().add(0, R.id.menu_shade, 1, ResourceIds.setting_shade);
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menu_settings) {
                FragmentUtils.open(fragment, SettingsSearchFragment.class);
            } else if (item.getItemId() == R.id.menu_shade) {
                FragmentUtils.open(fragment, ShadeSettingFragment.class);
            }
            return true;
        });
        menu.show();
    }

    /** Alpha 0-154 of black over the page. */
    public static void applyShade(View page, int alpha) {
        if (page != null) {
            page.setForeground(alpha > 0 ? new ColorDrawable(Color.argb(alpha, 0, 0, 0)) : null);
        }
    }
}

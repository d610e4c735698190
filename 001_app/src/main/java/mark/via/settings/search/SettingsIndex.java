package mark.via.settings.search;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.settings.AboutFragment;
import app.settings.GeneralSettingsFragment;
import app.settings.ShadeSettingFragment;

/**
 * The whole settings search index: the entries each settings screen builds for itself.
 */
public final class SettingsIndex {
    private SettingsIndex() {
    }

    public static List load(Context context) {
        List entries = new ArrayList();
        entries.addAll(GeneralSettingsFragment.buildSettingsItems(context));
        entries.addAll(ShadeSettingFragment.buildSearchIndex(context));
        entries.addAll(AboutFragment.buildSearchEntries(context));
        return entries;
    }
}

/*
 * Concatenates the entries that each settings screen builds through its own static method. The
 * fixed order here becomes the order of results within each rank. The list is raw-typed, and
 * SettingsSearcher casts every element to SearchEntry, so each source must return only those.
 */
package mark.via.settings.search;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.chat.SettingsIndexFragment;
import app.hosts.PasswordCsvFragment;
import app.settings.AboutFragment;
import app.settings.GeneralSettingsFragment;
import app.settings.ShadeSettingFragment;
import app.userscript2.ScriptManagerFragment;

/**
 * The whole settings search index: the entries each settings screen builds for itself.
 */
public final class SettingsIndex {
    private SettingsIndex() {
    }

    /**
     * Builds the whole index again on each call, resolving strings with the given context.
     */
    public static List load(Context context) {
        List entries = new ArrayList();
        entries.addAll(GeneralSettingsFragment.buildSettingsItems(context));
        entries.addAll(ShadeSettingFragment.buildSearchIndex(context));
        entries.addAll(AboutFragment.buildSearchEntries(context));
        entries.addAll(ScriptManagerFragment.getSearchEntries(context));
        entries.addAll(SettingsIndexFragment.buildIndex(context));
        entries.addAll(PasswordCsvFragment.buildSearchIndex(context));
        entries.addAll(app.filter.SettingsFragment.createItems(context));
        entries.addAll(app.filter.SubscriptionsFragment.createSearchItems(context));
        return entries;
    }
}

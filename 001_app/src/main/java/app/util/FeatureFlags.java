package app.util;

import app.features.SettingsProvider;

/**
 * What this build offers: its edition, and the search engines the remote app config hides.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    public static boolean isGlobalVersion() {
        return BuildInfo.isGlobalEdition();
    }

    /** The remote config's feature bit 2 takes Metaso out of the domestic engine list. */
    public static boolean hidesMetasoSearch() {
        return SettingsProvider.getSettings().getFeatures().hasFlag(2);
    }
}

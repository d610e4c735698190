/*
 * Integer bit flags; sync counts as available while hasFlag(1) is false.
 */
package app.features;

import prefs.BitFlags;

/**
 * 功能位
 */
public class FeatureFlags extends BitFlags {

    public FeatureFlags(int flags) {
        super(flags);
    }

    public boolean isSyncAvailable() {
        return !hasFlag(1);
    }
}

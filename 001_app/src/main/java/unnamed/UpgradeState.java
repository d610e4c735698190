package unnamed;

import repository.AppRepository;

/**
 * Compares the data version this install last ran with the one of this build.
 */
public final class UpgradeState {
    public static final int DATA_VERSION = 20261210;
    private static final UpgradeState instance = new UpgradeState();

    public static UpgradeState getInstance() {
        return instance;
    }

    /**
     * Data written by an older version, which the startup work migrates.
     */
    public boolean needsUpgrade() {
        int version = AppRepository.prefs().getDataVersion();
        return version > 0 && version < DATA_VERSION;
    }

    /**
     * No data version recorded (a new install, or one whose settings were lost).
     */
    public boolean needsRepair() {
        return AppRepository.prefs().getDataVersion() == 0;
    }
}

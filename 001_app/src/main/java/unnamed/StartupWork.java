package unnamed;

import android.app.Activity;

import core.util.FileUtils;
import logging.Logger;
import repository.AppRepository;

/**
 * One-off work after an upgrade or on a fresh install, run on a background thread: it makes the
 * app's folders and then records this build's data version.
 */
public final class StartupWork {
    private StartupWork() {
    }

    public static void run(Activity activity) {
        Logger.debug("StartupWork::run");
        FileUtils.ensureDirectory(activity.getFilesDir());
        AppRepository.prefs().setDataVersion(UpgradeState.DATA_VERSION);
    }
}

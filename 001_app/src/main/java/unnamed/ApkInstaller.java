package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import logging.Logger;

import util.IntentUtils;

/**
 * The install step after an APK download: the downloaded package is checked, then handed to the
 * system's package installer.
 */
public final class ApkInstaller {
    public static final String MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * The package to install, as the installer opens it.
     */
    public static final class Session {
        public final Uri uri;

        Session(Uri uri) {
            this.uri = uri;
        }
    }

    private ApkInstaller() {
    }

    /**
     * Null when this app may not ask for installs.
     */
    public static Session prepare(Context context, DownloadTask info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
            return null;
        }
        return new Session(info.getFileUri());
    }

    /**
     * Whether the file is a package the system can read.
     */
    public static Boolean install(Context context, DownloadTask info, Session session) {
        return context.getPackageManager().getPackageArchiveInfo(info.getFilePath(), 0) != null;
    }

    public static void onInstallFailed(Context context, DownloadTask info) {
        Logger.info("Not an installable package: %s", info.getFilePath());
    }

    public static void requestInstall(Activity activity, Session session, String path) {
        var intent = new Intent(Intent.ACTION_VIEW).setDataAndType(session.uri, MIME_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!IntentUtils.startActivity(activity, intent)) {
            Logger.info("No installer for %s", path);
        }
    }
}

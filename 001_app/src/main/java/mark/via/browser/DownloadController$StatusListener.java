/*
 * Notifies the user when a download finishes, with extra handling by file type. A successful APK
 * is prepared through ApkInstaller. If that returns a session, the install call runs on the
 * background scheduler, and its Boolean result arrives on the main thread, tied to the host's
 * lifecycle, in onInstallResult. Successful images go to MediaScanner before the usual notice.
 * Every other finished download gets a complete or failed notice whose action runs the
 * controller's open-downloads action. All host access goes through DownloadController.getHost on
 * the owning controller.
 */
package mark.via.browser;

import android.content.Intent;

import unnamed.ApkInstaller;
import unnamed.AsyncResult;
import unnamed.BackgroundScheduler;
import unnamed.DownloadInfo;
import unnamed.DownloadListener;
import unnamed.DownloadStatus;
import unnamed.ErrorReporter;
import unnamed.IconRes;
import unnamed.IntentUtils;
import unnamed.LifecycleScopes;
import unnamed.MainThreadScheduler;
import unnamed.MediaScanner;
import unnamed.Notices;
import unnamed.StringRes;
import unnamed.StringUtils;
import unnamed.SubscribeProxy;

public class DownloadController$StatusListener implements DownloadListener {
    public final DownloadController owner;

    public DownloadController$StatusListener(DownloadController downloadController) {
        this.owner = downloadController;
    }

    /**
     * Static, so the subscription lambda passes the listener in explicitly. A false result reports
     * the failure to ApkInstaller and shows a failed notice with the file name. A true result asks
     * ApkInstaller to request the install with the session and the file's path.
     */
    public static void onInstallResult(DownloadController$StatusListener listener, DownloadInfo info, String displayName, ApkInstaller.Session uri, Boolean granted) {

        if (!granted) {
            ApkInstaller.onInstallFailed(DownloadController.getHost(listener.owner).H(), info);

            Notices.showMessage(DownloadController.getHost(listener.owner).H(),
                    DownloadController.getHost(listener.owner).Y0(StringRes.download_failed, displayName), IconRes.ic_error);
        } else {
            ApkInstaller.requestInstall(DownloadController.getHost(listener.owner).i0(), uri, info.getFilePath());
        }
    }

    @Override
    public void onStatusChanged(DownloadInfo info, int i, int status) {
        // Status changes are dropped entirely unless the host's o1() returns true.
        if (DownloadController.getHost(owner).o1()) {
            boolean successful = DownloadStatus.isSuccessful(status);
            if (DownloadStatus.isFinished(status)) {
                // Names longer than 24 characters are shortened by StringUtils.ellipsize, and
                // every message below uses this shortened name.
                String displayName = StringUtils.ellipsize(info.getFileName(), 24);
                String mimeType = info.getMimeType();
                boolean isAPK = "application/vnd.android.package-archive"
                        .equals(info.getMimeType());
                if (successful && isAPK) {
                    ApkInstaller.Session uri = ApkInstaller.prepare(DownloadController.getHost(owner).H(), info);
                    // With no session, the user gets a complete notice instead, and its install
                    // action opens the file through an intent.
                    if (uri != null) {
                        ((SubscribeProxy) AsyncResult.fromCallable(
                                () -> ApkInstaller.install(DownloadController.getHost(owner).H(), info, uri))
                                .subscribeOn(BackgroundScheduler.get())
                                .observeOn(MainThreadScheduler.get())
                                .to(LifecycleScopes.from(DownloadController.getHost(owner).b1())))
                                .subscribe(apkInstalled -> {
                                    // Runs on the main thread because of observeOn; errors thrown
                                    // by the install call go to ErrorReporter and never reach
                                    // onInstallResult.
                                    onInstallResult(this, info, displayName, uri,
                                            (Boolean) apkInstalled);
                                }, throwable -> ErrorReporter.report((Throwable) throwable));
                    } else {
                        Notices.showWithAction(DownloadController.getHost(owner).H(),
                                DownloadController.getHost(owner).Y0(StringRes.download_complete, displayName),
                                IconRes.ic_success, StringRes.install, view -> {
                                    Intent intent = IntentUtils.openFileIntent(info);
                                    IntentUtils.startActivity(DownloadController.getHost(owner).H(), intent);
                                });
                    }
                    // Returning here skips the generic notice below, so an APK only gets the
                    // install-related messages.
                    return;
                } else if (successful && mimeType != null && mimeType.startsWith("image/")) {
                    // Successful image downloads are handed to MediaScanner, then fall through to
                    // the same complete notice as other files.
                    MediaScanner.scan(DownloadController.getHost(owner).H(), info.getFilePath());
                }
                // Any failure lands here, including a failed APK, because the APK branch requires
                // successful to be true.
                Notices.showWithAction(DownloadController.getHost(owner).H(),
                        successful ?
                                DownloadController.getHost(owner).Y0(StringRes.download_complete, displayName)
                                : DownloadController.getHost(owner).Y0(StringRes.download_failed, displayName),
                        successful ? IconRes.ic_success
                                : IconRes.ic_error,
                        StringRes.open, view -> DownloadController.getOpenDownloadsAction(owner).run());
            }
        }
    }
}

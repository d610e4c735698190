/*
 * Notifies the user when a download finishes, with extra handling by file type. A successful APK
 * is prepared through ApkInstaller. If that returns a session, the install call runs on the
 * background scheduler, and its Boolean result arrives on the main thread, tied to the host's
 * lifecycle, in onInstallResult. Successful images go to the media scan before the usual notice.
 * Every other finished download gets a complete or failed notice whose action runs the
 * controller's open-downloads action. All host access goes through DownloadController.getHost on
 * the owning controller.
 */
package mark.via.browser;

import android.content.Intent;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

import autodispose2.SingleSubscribeProxy;

import com.valmeno.support.utils.SortKeys;
import com.valmeno.support.utils.Toasts;

import executor.TaskExecutor;

import io.reactivex.rxjava3.core.Single;

import logging.Logger;

import mainthread.UiSchedulers;

import mark.via.download.DownloadFiles;

import rx.LifecycleScopes;

import unnamed.ApkInstaller;
import unnamed.DownloadStateListener;
import unnamed.DownloadStatus;
import unnamed.DownloadTask;

import util.IntentUtils;

public class DownloadController$StatusListener implements DownloadStateListener {
    public final DownloadController owner;

    public DownloadController$StatusListener(DownloadController downloadController) {
        this.owner = downloadController;
    }

    /**
     * Static, so the subscription lambda passes the listener in explicitly. A false result reports
     * the failure to ApkInstaller and shows a failed notice with the file name. A true result asks
     * ApkInstaller to request the install with the session and the file's path.
     */
    public static void onInstallResult(DownloadController$StatusListener listener, DownloadTask info, String displayName, ApkInstaller.Session uri, Boolean granted) {

        if (!granted) {
            ApkInstaller.onInstallFailed(DownloadController.getHost(listener.owner).requireContext(), info);

            Toasts.showMessage(DownloadController.getHost(listener.owner).requireContext(),
                    DownloadController.getHost(listener.owner).getString(ResourceIds.download_failed_name, displayName), DrawableIds.ic_error);
        } else {
            ApkInstaller.requestInstall(DownloadController.getHost(listener.owner).requireActivity(), uri, info.getFilePath());
        }
    }

    @Override
    public void onStateChanged(DownloadTask task, int oldStatus, int newStatus) {
        // Status changes are dropped entirely unless the host's isResumed() returns true.
        if (DownloadController.getHost(owner).isResumed()) {
            boolean successful = DownloadStatus.isSuccessful(newStatus);
            if (DownloadStatus.isFinished(newStatus)) {
                // Names longer than 24 characters are cut by SortKeys.truncate, and
                // every message below uses this shortened name.
                String displayName = SortKeys.truncate(task.getFileName(), 24);
                String mimeType = task.getMimeType();
                boolean isAPK = "application/vnd.android.package-archive"
                        .equals(task.getMimeType());
                if (successful && isAPK) {
                    ApkInstaller.Session uri = ApkInstaller.prepare(DownloadController.getHost(owner).requireContext(), task);
                    // With no session, the user gets a complete notice instead, and its install
                    // action opens the file through an intent.
                    if (uri != null) {
                        ((SingleSubscribeProxy) Single.fromCallable(
                                () -> ApkInstaller.install(DownloadController.getHost(owner).requireContext(), task, uri))
                                .subscribeOn(TaskExecutor.background())
                                .observeOn(UiSchedulers.mainThread())
                                .to(LifecycleScopes.from(DownloadController.getHost(owner).getViewLifecycleOwner())))
                                .subscribe(apkInstalled -> {
                                    // Runs on the main thread because of observeOn; errors thrown
                                    // by the install call go to ErrorReporter and never reach
                                    // onInstallResult.
                                    onInstallResult(this, task, displayName, uri,
                                            (Boolean) apkInstalled);
                                }, throwable -> Logger.error((Throwable) throwable));
                    } else {
                        Toasts.showWithAction(DownloadController.getHost(owner).requireContext(),
                                DownloadController.getHost(owner).getString(ResourceIds.download_complete_name, displayName),
                                DrawableIds.ic_success, ResourceIds.install, view -> {
                                    Intent intent = IntentUtils.createViewIntent(task);
                                    IntentUtils.startActivity(DownloadController.getHost(owner).requireContext(), intent);
                                });
                    }
                    // Returning here skips the generic notice below, so an APK only gets the
                    // install-related messages.
                    return;
                } else if (successful && mimeType != null && mimeType.startsWith("image/")) {
                    // Successful image downloads are handed to the media scan, then fall through to
                    // the same complete notice as other files.
                    DownloadFiles.scanMediaFile(DownloadController.getHost(owner).requireContext(), task.getUri());
                }
                // Any failure lands here, including a failed APK, because the APK branch requires
                // successful to be true.
                Toasts.showWithAction(DownloadController.getHost(owner).requireContext(),
                        successful ?
                                DownloadController.getHost(owner).getString(ResourceIds.download_complete_name, displayName)
                                : DownloadController.getHost(owner).getString(ResourceIds.download_failed_name, displayName),
                        successful ? DrawableIds.ic_success
                                : DrawableIds.ic_error,
                        ResourceIds.open, view -> DownloadController.getOpenDownloadsAction(owner).run());
            }
        }
    }
}

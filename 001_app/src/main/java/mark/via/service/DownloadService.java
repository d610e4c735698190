/*
 * Foreground service that carries out download commands and mirrors download progress into a
 * notification. onCreate gets the controller from DownloadInjector, registers itself for state and
 * progress callbacks, initialises the DownloadNotifier and enters the foreground before it marks
 * itself ready. Start commands sent by DownloadReceiver pause, resume or restart tasks through the
 * controller. Every state or progress callback refreshes the notifier, and a task that ends
 * completed, failed or canceled is finished and lets the service stop once nothing else is
 * running.
 */
package mark.via.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.core.app.NotificationCompat;

import app.resources.ResourceIds;

import logging.Logger;

import mark.via.Shell;
import mark.via.download.DownloadFiles;
import mark.via.download.DownloadNotifier;

import repository.AppRepository;

import unnamed.DownloadController;
import unnamed.DownloadProgressListener;
import unnamed.DownloadStateListener;
import unnamed.DownloadStatus;
import unnamed.DownloadTask;

public class DownloadService extends Service implements DownloadProgressListener, DownloadStateListener {

    /**
     * Both stay null until onCreate runs; onStartCommand and dispatchTask check for null before
     * using them.
     */
    public DownloadController downloadManager;
    public DownloadNotifier notifier;

    /**
     * ready becomes true in flushPending and never goes back; pendingTasks holds queued runnables
     * only while ready is false.
     */
    public boolean ready;
    public List pendingTasks;

    /**
     * FLAG_IMMUTABLE exists only from API 23 (M); older releases get FLAG_UPDATE_CURRENT alone,
     * which replaces the extras of an existing matching PendingIntent.
     */
    public static final int PENDING_FLAGS
            = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            : PendingIntent.FLAG_UPDATE_CURRENT;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        downloadManager = AppRepository.from(this).downloadController();
        downloadManager.addStateListener(this);
        downloadManager.addProgressListener(this);

        notifier = DownloadNotifier.getInstance(this);
        notifier.createNotificationChannels();

        // startForeground runs before the queued tasks, so a stop queued earlier calls
        // stopForeground after the service is already in the foreground.
        startForegroundNotification();

        flushPending();
    }

    @Override
    public void onDestroy() {
        downloadManager.removeProgressListener(this);
        downloadManager.removeStateListener(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        String action = intent == null ? null : intent.getAction();
        // A sticky service can be restarted with a null intent; without an action or a controller
        // nothing is done, but START_STICKY is still returned.
        if (action == null || downloadManager == null) {
            return Service.START_STICKY;
        }
        switch (action) {
            case "mark.via.receiver.DownloadReceiver.PAUSE": {
                long id = intent.getLongExtra("id", 0L);
                // Ids of 0 or below, including the 0 default when the extra is missing, are
                // ignored.
                if (id > 0L) {
                    boolean paused = downloadManager.pause(id);
                    // The service stops only when this pause took effect and no other download is
                    // still running.
                    if (paused && !downloadManager.hasRunning()) {
                        stopServiceSafely();
                    }
                }
                break;
            }
            case "mark.via.receiver.DownloadReceiver.REDOWNLOAD": {
                long id = intent.getLongExtra("id", 0L);
                if (id > 0L) {
                    downloadManager.redownload(id);
                }
                break;
            }
            case "mark.via.receiver.DownloadReceiver.RESUME": {
                long id = intent.getLongExtra("id", 0L);
                if (id > 0L) {
                    downloadManager.resume(id);
                }
                break;
            }
            case "mark.via.receiver.DownloadReceiver.PAUSE_ALL": {
                boolean paused = downloadManager.pauseAll();
                if (!paused) {
                    stopServiceSafely();
                }
                break;
            }
            case "mark.via.receiver.DownloadReceiver.RESUME_ALL": {
                boolean resumed = downloadManager.resumeAll();
                if (!resumed) {
                    stopServiceSafely();
                }
                break;
            }
        }
        return Service.START_STICKY;
    }

    /**
     * The content intent opens Shell with the DOWNLOADER action, limited to this package; 1 is the
     * id under which startForeground shows the notification.
     */
    public final void startForegroundNotification() {
        Intent i = new Intent(this, Shell.class);
        i.setAction("mark.via.DOWNLOADER");
        i.setPackage(getPackageName());
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PENDING_FLAGS);

        CharSequence title = getString(ResourceIds.download_notification_title);
        CharSequence message = getString(ResourceIds.download_notification_text);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "mark.via.FORGROUND")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentIntent(pi)
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(true);
        builder.setCategory("progress");
        Notification notification = builder.build();
        startForeground(1, notification);
    }

    // --- Progress
    @Override
    public void onStateChanged(DownloadTask task, int oldStatus, int newStatus) {
        dispatchTask(task);

        // Only the new status decides whether the task has ended; the old status is not
        // consulted.
        if (DownloadStatus.isCompleted(newStatus) || DownloadStatus.isFailed(newStatus) || DownloadStatus.isCanceled(newStatus)) {
            DownloadFiles.logDownloadFailure(task);
            boolean running = downloadManager.hasRunning();
            if (!running) {
                stopServiceSafely();
            }
        }
    }

    @Override
    public void onProgress(DownloadTask task, long progress, long total) {
        dispatchTask(task);
    }

    /**
     * stopForeground(true) removes the notification before stopSelf, and an exception from either
     * is logged rather than thrown.
     */
    public final void stopServiceSafely() {
        final Service service = this;
        runWhenReady(() -> {
            try {
                service.stopForeground(true);
                service.stopSelf();
            } catch (Exception e) {
                Logger.warn(e);
            }
        });
    }

    /**
     * Runs the task at once when ready; otherwise it is appended to pendingTasks, created on first
     * use, keeping arrival order.
     */
    public final void runWhenReady(Runnable task) {
        if (ready) {
            task.run();
        } else {
            List tasks = pendingTasks;
            if (tasks == null) {
                tasks = new ArrayList();
                pendingTasks = tasks;
            }
            tasks.add(task);
        }
    }

    public final void flushPending() {
        ready = true;
        List tasks = pendingTasks;
        if (tasks == null) {
            return;
        }
        // Queued tasks run in the order they came; the list is then dropped so later calls to
        // runWhenReady run directly.
        Iterator it = tasks.iterator();
        while (it.hasNext()) {
            Runnable task = (Runnable) it.next();
            task.run();
        }
        pendingTasks.clear();
        pendingTasks = null;
    }

    public final void dispatchTask(DownloadTask task) {
        if (notifier == null) {
            return;
        }
        notifier.updateNotification(task);
    }

}

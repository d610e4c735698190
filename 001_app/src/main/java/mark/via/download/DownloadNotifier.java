/*
 * Keeps one notification per download task and rebuilds it from the task's current state. A
 * process-wide instance holds the application context and a map from task id to
 * NotificationRecord. updateNotification looks up or creates the record and skips repeats of the
 * same status category within one second. It then builds the text, progress bar, pause or resume
 * action and tap target, and posts the result under the record's notification id. On API 26 and
 * later, createNotificationChannels must have run for the "mark.via.DOWNLOAD" channel to exist.
 */
package mark.via.download;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import unnamed.DownloadStatus;
import unnamed.DownloadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mark.via.Shell;
import mark.via.receiver.DownloadReceiver;


import app.resources.DrawableIds;
import app.resources.PluralIds;
import app.resources.ResourceIds;

import app.util.CertificateFormatter;
import util.IntentUtils;

import repository.AppRepository;

import logging.Logger;

@SuppressWarnings("WeakerAccess")
public class DownloadNotifier {
    /**
     * Created lazily by getInstance; volatile so a thread reading it outside the lock sees a fully
     * constructed object.
     */
    public static volatile DownloadNotifier instance = null;

    /**
     * FLAG_IMMUTABLE only exists from API 23. FLAG_UPDATE_CURRENT makes a reused PendingIntent
     * take the new intent's extras.
     */
    public static final int PENDING_INTENT_FLAGS = Build.VERSION.SDK_INT >= 23
            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            : PendingIntent.FLAG_UPDATE_CURRENT;

    public final Context context;
    /**
     * Maps a task id to its NotificationRecord. An entry exists from the first posted update until
     * cancelNotification removes it.
     */
    public final HashMap notifications;
    public final NotificationManagerCompat notificationHelper;

    public DownloadNotifier(Context context) {
        // The application context is kept so the shared instance does not retain an Activity.
        this.context = context.getApplicationContext();
        this.notificationHelper = NotificationManagerCompat.from(this.context);
        this.notifications = new HashMap();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static DownloadNotifier getInstance(Context context) {
        if (DownloadNotifier.instance == null) {
            synchronized (DownloadNotifier.class) {
                if (DownloadNotifier.instance == null)
                    DownloadNotifier.instance = new DownloadNotifier(context);
            }
        }
        return DownloadNotifier.instance;
    }

    /**
     * Divides the remaining bytes by the speed and picks the largest fitting unit: up to 60
     * seconds, else up to 120 minutes, else up to 12 hours. Longer times, an unknown total or no
     * speed keep the unknown text. For example, 6,000,000 bytes left at 50,000 per second is 120
     * s, shown as 2 minutes.
     */
    public final String formatEta(Context context, DownloadTask task) {
        String s = context.getString(ResourceIds.download_eta_unknown);
        if (task.getTotalBytes() <= 0 || task.getSpeed() <= 0) {
            return s;
        }
        int sec = (int) ((task.getTotalBytes() - task.getDownloadedBytes()) / task.getSpeed());
        if (sec <= 60) {
            s = context.getResources().getQuantityString(PluralIds.seconds_left, sec, Integer.valueOf(sec));
        } else {
            int min = sec / 60;
            if (min <= 120)
                s = context.getResources().getQuantityString(PluralIds.minutes_left, min, Integer.valueOf(min));
            else {
                int hr = min / 60;
                if (hr <= 12) {
                    s = context.getResources().getQuantityString(PluralIds.hours_left, hr, Integer.valueOf(hr));
                }
            }
        }
        return s;
    }

    public void cancelNotification(long id) {
        // Removing the record means a later update for this id creates a fresh record with a new
        // timestamp, provided the task still exists.
        NotificationRecord record = (NotificationRecord) this.notifications.remove(id);
        if (record != null) {
            Logger.debug("cancel notification: %d", id);
            this.notificationHelper.cancel(record.getNotificationId());
        }
    }

    public final String formatSize(Context context, long size) {
        return CertificateFormatter.formatBytes(context, size);
    }

    public final String getErrorMessage(Context ctx, String message) {
        return (message == null || message.isEmpty()) ?
                ctx.getString(ResourceIds.download_failed) : ctx.getString(ResourceIds.download_failed_reason, message);
    }

    /**
     * The checks run in a fixed order and the first match wins, so a status that satisfies several
     * predicates maps to the earliest one; 0 means none matched. This category is what the
     * throttle in updateNotification compares.
     */
    public final int getStatusCategory(int status) {
        return DownloadStatus.isSucceeded(status)
                ? 1
                : DownloadStatus.isFailed(status)
                ? 2
                : DownloadStatus.isPaused(status)
                ? 3
                : DownloadStatus.isRunning(status)
                ? 4 : DownloadStatus.isPending(status) ? 5 : 0;
    }

    public void createNotificationChannels() {
        // Channels and channel groups exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return;

        String group = context.getString(ResourceIds.notification_group_general);
        notificationHelper.createNotificationChannelGroup(
                new NotificationChannelGroup("mark.via.GENERAL_GROUP", group));

        // Removes the channel with this id if it exists; it is not recreated below.
        notificationHelper.deleteNotificationChannel("mark.via.DOWNLOAD_FORGROUND");

        List<NotificationChannel> list = new ArrayList<>();

        NotificationChannel ch_v2_foreground = new NotificationChannel(
                "mark.via.FORGROUND",
                context.getString(ResourceIds.notification_channel_foreground),
                NotificationManager.IMPORTANCE_LOW);
        ch_v2_foreground.setShowBadge(false);
        list.add(ch_v2_foreground);

        NotificationChannel ch_v2 = new NotificationChannel(
                "mark.via.DOWNLOAD",
                context.getString(ResourceIds.notification_channel_download),
                NotificationManager.IMPORTANCE_LOW);
        ch_v2.setGroup("mark.via.GENERAL_GROUP");
        list.add(ch_v2);

        // Creating a channel whose id already exists does not reset the user's settings for it.
        notificationHelper.createNotificationChannels(list);
    }

    public void updateNotification(DownloadTask task) {
        NotificationRecord record = (NotificationRecord) this.notifications.get(task.getTaskId());
        int status = getStatusCategory(task.getStatus());
        // Throttle updates that keep the same status
        if (record != null && status == record.getStatus() && SystemClock.elapsedRealtime()
                - record.getElapsedTime() < 1000L)
            return;

        // A record is created only while the download controller still has the task, so an update
        // arriving after removal posts nothing.
        if (record == null) {
            if (AppRepository.from(this.context).downloadController().getTask(task.getTaskId()) == null)
                return;
            record = new NotificationRecord(task.getTaskId());
            this.notifications.put(task.getTaskId(), record);
        }

        // Status and time are stored before building, so the same category within the next second
        // is skipped. A change of category always goes through.
        record.setStatus(status);
        record.setElapsedTime(SystemClock.elapsedRealtime());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context,
                "mark.via.DOWNLOAD");
        // The record's creation time is used so the shown time stays fixed across progress
        // updates.
        builder.setWhen(record.getWallTime());

        int currentStatus = task.getStatus();
        boolean isRunning = DownloadStatus.isRunning(currentStatus);
        boolean isPaused = DownloadStatus.isPaused(currentStatus);
        boolean isPending = DownloadStatus.isPending(currentStatus);
        boolean isComplete = DownloadStatus.isSucceeded(currentStatus);
        boolean isFailed = DownloadStatus.isFailed(currentStatus);

        builder.setContentTitle(task.getFileName());
        // A running download cannot be swiped away; once it is paused or finished, tapping
        // dismisses it.
        builder.setOngoing(isRunning && !isPaused);
        builder.setAutoCancel(!isRunning || isPaused);

        if (isComplete || isFailed) {
            builder.setContentText(isComplete
                    ? this.context.getString(ResourceIds.download_complete)
                    : getErrorMessage(this.context, task.getErrorReason()));
            builder.setSmallIcon(isComplete
                    ? android.R.drawable.stat_sys_download_done
                    : DrawableIds.ic_error);
            builder.setCategory(isComplete ? "status" : "err");
        } else {
            // Shows only the downloaded size when the total is unknown, otherwise both downloaded
            // and total sizes.
            String downloaded = task.getTotalBytes() <= 0
                    ? this.context.getString(ResourceIds.download_progress_size,
                    formatSize(this.context, task.getDownloadedBytes()))
                    : this.context.getString(ResourceIds.download_progress_size_total,
                    formatSize(this.context, task.getDownloadedBytes()),
                    formatSize(this.context, task.getTotalBytes()));
            String contentText;
            if (isPending) {
                contentText = this.context.getString(ResourceIds.download_progress_state,
                        downloaded, this.context.getString(ResourceIds.download_state_pending));
            } else if (isPaused) {
                contentText = this.context.getString(ResourceIds.download_progress_state,
                        downloaded, this.context.getString(ResourceIds.download_state_paused));
            } else {
                String speed = task.getSpeed() <= 0 ?
                        this.context.getString(ResourceIds.download_speed_unknown)
                        : formatSize(this.context, task.getSpeed()) + "/s";
                if (task.getTotalBytes() > 0) {
                    contentText = this.context.getString(ResourceIds.download_progress_speed_eta,
                            downloaded, speed, formatEta(this.context, task));
                } else {
                    contentText = this.context.getString(ResourceIds.download_progress_speed, downloaded, speed);
                }
            }

            builder.setContentText(contentText);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

            if (task.getTotalBytes() > 0) {
                // Truncated percent of the total: 3,000,000 of 4,000,000 bytes gives 75.
                builder.setProgress(100, (int) (task.getDownloadedBytes() /
                        (float) task.getTotalBytes() * 100.0f), false);
            } else {
                // An unknown total shows an indeterminate bar, which ignores the 50.
                builder.setProgress(100, 50, true);
            }

            builder.setSmallIcon(isRunning && !isPaused
                    ? android.R.drawable.stat_sys_download : DrawableIds.ic_pause);
            builder.setCategory((isRunning && !isPaused) ? "progress" : "status");

            Intent intent = new Intent(this.context, DownloadReceiver.class);
            // The action pauses when the task is running and resumes otherwise. The receiver reads
            // the task id from the "id" extra.
            intent.setAction(isRunning ? "mark.via.receiver.DownloadReceiver.PAUSE"
                    : "mark.via.receiver.DownloadReceiver.RESUME");
            intent.putExtra("id", task.getTaskId());
            // One request code per download so each action keeps its own id extra
            PendingIntent pending = PendingIntent.getBroadcast(this.context, record.getNotificationId(),
                    intent, PENDING_INTENT_FLAGS);
            int drawable = isRunning ? DrawableIds.ic_pause : DrawableIds.ic_resume;
            String text = this.context.getString(isRunning
                    ? ResourceIds.download_action_pause : ResourceIds.download_action_resume);
            builder.addAction(new NotificationCompat.Action.Builder(drawable, text, pending).build());
        }

        // A finished download opens the file through the view intent built from the task; every
        // other state opens the app's downloader screen.
        if (isComplete) {
            Intent intent = IntentUtils.createViewIntent(task);
            builder.setContentIntent(PendingIntent.getActivity(this.context, 0,
                    intent, PENDING_INTENT_FLAGS));
        } else {
            Intent intent = new Intent(this.context, Shell.class);
            intent.setAction("mark.via.DOWNLOADER");
            intent.setPackage(this.context.getPackageName());
            builder.setContentIntent(PendingIntent.getActivity(this.context, 0,
                    intent, PENDING_INTENT_FLAGS));
        }

        // Finished and failed notifications are cancelled first, so the final one is posted anew
        // instead of updating the progress notification in place.
        if (isComplete || isFailed) {
            this.notificationHelper.cancel(record.getNotificationId());
        }
        this.notificationHelper.notify(record.getNotificationId(), builder.build());
    }

    /**
     * Per-task state: the notification id, the wall time shown on the notification, the elapsed
     * time used for throttling and the last posted status category.
     */
    public static class NotificationRecord {
        public final long taskId;
        public final int notificationId;
        public long wallTime;
        public long elapsedTime;
        public int status;

        public NotificationRecord(long taskId) {
            this.taskId = taskId;
            this.notificationId = this.hashTaskId(taskId);
            this.wallTime = System.currentTimeMillis();
            // elapsedRealtime is monotonic and unaffected by wall-clock changes, so the one-second
            // throttle keeps working if the clock is set.
            this.elapsedTime = SystemClock.elapsedRealtime();
        }

        public long getWallTime() {
            return this.wallTime;
        }

        public long getElapsedTime() {
            return this.elapsedTime;
        }

        public int getNotificationId() {
            return this.notificationId;
        }

        public int getStatus() {
            return this.status;
        }

        /**
         * Folds the 64-bit id into an int by xoring its high and low halves, the same as
         * Long.hashCode: id 5 gives 5 and id 0x100000002 gives 3. Different ids can therefore
         * share a notification id.
         */
        public final int hashTaskId(long id) {
            return (int) (id ^ id >>> 32);
        }

        public void setElapsedTime(long elapsedTime) {
            this.elapsedTime = elapsedTime;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}

/*
 * Builds the read-aloud notification from a ReadAloudItem on a low-importance channel. attach puts
 * a service in the foreground with it; update later either renews the foreground notification
 * while the item plays or posts a plain one. Each action is a broadcast PendingIntent to
 * ReadAloudReceiver carrying an action string from ReadAloudControl, the item id and, for previous
 * and next, a sentence index.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import mark.via.R;
import mark.via.receiver.ReadAloudReceiver;

/**
 * The media notification of read aloud: the page title, the sentence being read, and previous,
 * play or pause, next and stop actions that go through ReadAloudReceiver to the service.
 */
public class ReadAloudNotifier {
    public static final int NOTIFICATION_ID = 0x7ead;
    static final String CHANNEL = "read_aloud";

    private final Context context;
    private Service service;

    public ReadAloudNotifier(Context context) {
        this.context = context;
        // Notification channels exist only from API 26; older versions ignore the channel id given
        // to the builder.
        if (Build.VERSION.SDK_INT >= 26) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL, context.getString(R.string.read_aloud), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Puts the service in the foreground under the item's notification.
     */
    public void attach(Service service, ReadAloudItem item) {
        this.service = service;
        service.startForeground(NOTIFICATION_ID, build(item));
    }

    public void update(ReadAloudItem item) {
        // A finished item that is no longer playing leaves the last notification as it was.
        if (item == null || item.isFinished() && !item.isPlaying()) {
            return;
        }
        Notification notification = build(item);
        // While the item plays, calling startForeground again keeps the service in the foreground;
        // otherwise the notification is only replaced and, since it is not ongoing, can be swiped
        // away.
        if (item.isPlaying() && service != null) {
            service.startForeground(NOTIFICATION_ID, notification);
        } else {
            context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
        }
    }

    Notification build(ReadAloudItem item) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_read_aloud)
                .setContentTitle(context.getString(R.string.read_aloud))
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (item == null) {
            return builder.build();
        }
        builder.setContentTitle(item.getTitle());
        if (!item.isFinished()) {
            builder.setContentText(item.getTexts().get(item.getIndex()));
        }
        String id = item.getId();
        int index = item.getIndex();
        // Previous and next replay a neighbouring sentence: at index 4 they send PLAY with 3 and
        // 5, and at index 0 previous stays at 0.
        builder.addAction(0, context.getString(R.string.read_aloud_previous), action(ReadAloudControl.PLAY, id, Math.max(0, index - 1)));
        if (item.isPlaying()) {
            builder.addAction(0, context.getString(R.string.read_aloud_pause), action(ReadAloudControl.PAUSE, id, -1));
        } else {
            builder.addAction(0, context.getString(R.string.read_aloud_play), action(ReadAloudControl.PLAY, id, -1));
        }
        builder.addAction(0, context.getString(R.string.read_aloud_next), action(ReadAloudControl.PLAY, id, index + 1));
        builder.addAction(0, context.getString(R.string.read_aloud_stop), action(ReadAloudControl.STOP, id, -1));
        return builder.setOngoing(item.isPlaying()).build();
    }

    private PendingIntent action(String action, String id, int index) {
        Intent intent = new Intent(action).setClass(context, ReadAloudReceiver.class).putExtra("id", id);
        if (index >= 0) {
            intent.putExtra("index", index);
        }
        // PendingIntents that differ only in extras count as the same, so distinct request codes
        // keep them apart; for example, PLAY with -1 and PLAY with 5 get different codes.
        int code = action.hashCode() * 31 + index;
        return PendingIntent.getBroadcast(context, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

/*
 * Sends download control commands to DownloadService: each public helper builds an explicit intent
 * for the service, sets one of the receiver action strings and, except for pause-all, puts the
 * task id under the "id" extra, then passes it to sendServiceIntent.
 */
package mark.via.download;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import mark.via.service.DownloadService;

import logging.Logger;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class DownloadActions {

    public static void redownload(Context context, long id) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("mark.via.receiver.DownloadReceiver.REDOWNLOAD");
        intent.putExtra("id", id);
        sendServiceIntent(context, intent);
    }

    public static void pauseDownload(Context context, long id) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("mark.via.receiver.DownloadReceiver.PAUSE");
        intent.putExtra("id", id);
        sendServiceIntent(context, intent);
    }

    public static void pauseAllDownloads(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("mark.via.receiver.DownloadReceiver.PAUSE_ALL");
        sendServiceIntent(context, intent);
    }

    public static void resumeDownload(Context context, long id) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("mark.via.receiver.DownloadReceiver.RESUME");
        intent.putExtra("id", id);
        sendServiceIntent(context, intent);
    }


    // ContextCompat starts the service as a foreground service from API 26 and as a plain service
    // below that. An IllegalStateException from the platform refusing the start is logged and
    // swallowed, so the command is dropped without reaching the caller.
    public static void sendServiceIntent(Context context, Intent intent) {
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (IllegalStateException e) {
            Logger.warn(e);
        }
    }
}

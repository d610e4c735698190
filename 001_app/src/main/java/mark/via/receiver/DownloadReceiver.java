/*
 * Turns download-control broadcasts into start commands for DownloadService. onReceive reads the
 * action and, for the five known download actions, builds an explicit service intent carrying the
 * same action string, which DownloadService.onStartCommand switches on. The per-task actions also
 * forward the long "id" extra, defaulting to 0, which the service ignores because it only acts on
 * ids above 0; the all-task actions send no id.
 */
package mark.via.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.Logger;

import mark.via.service.DownloadService;

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action carry nothing to route, so they end here.
        if (action == null) {
            return;
        }
        Logger.debug("receive action: %s", action);
        // Each branch forwards the exact action string, so these literals must match the case
        // labels in DownloadService; any other action falls through every branch and is ignored.
        if ("mark.via.receiver.DownloadReceiver.PAUSE".equals(action)) {
            Intent i = new Intent(context.getApplicationContext(), DownloadService.class);
            i.setAction(action);
            i.putExtra("id", intent.getLongExtra("id", 0L));
            try {
                // Starting a service can throw, for example when background starts are not
                // allowed; the failure is logged and the command is dropped.
                context.startService(i);
            } catch (Exception e) {
                Logger.error(e);
            }
        } else if ("mark.via.receiver.DownloadReceiver.RESUME".equals(action)) {
            Intent i = new Intent(context.getApplicationContext(), DownloadService.class);
            i.setAction(action);
            i.putExtra("id", intent.getLongExtra("id", 0L));
            try {
                context.startService(i);
            } catch (Exception e) {
                Logger.error(e);
            }
        } else if ("mark.via.receiver.DownloadReceiver.REDOWNLOAD".equals(action)) {
            Intent i = new Intent(context.getApplicationContext(), DownloadService.class);
            i.setAction(action);
            i.putExtra("id", intent.getLongExtra("id", 0L));
            try {
                context.startService(i);
            } catch (Exception e) {
                Logger.error(e);
            }
        } else if ("mark.via.receiver.DownloadReceiver.PAUSE_ALL".equals(action)) {
            Intent i = new Intent(context.getApplicationContext(), DownloadService.class);
            i.setAction(action);
            try {
                context.startService(i);
            } catch (Exception e) {
                Logger.error(e);
            }
        } else if ("mark.via.receiver.DownloadReceiver.RESUME_ALL".equals(action)) {
            Intent i = new Intent(context.getApplicationContext(), DownloadService.class);
            i.setAction(action);
            try {
                context.startService(i);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

}

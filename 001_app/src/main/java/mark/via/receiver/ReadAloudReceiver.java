/*
 * Relays every broadcast whose action starts with the ReadAloudReceiver prefix to
 * ReadAloudService, copying the action, the string "id" extra and the int "index" extra (when given)
 * unchanged and starting it through ContextCompat.startForegroundService; the service decides which of these actions it handles.
 */
package mark.via.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mark.via.service.ReadAloudService;

import androidx.core.content.ContextCompat;

import logging.Logger;

public class ReadAloudReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null || !action.startsWith("mark.via.receiver.ReadAloudReceiver")) {
            return;
        }
        Logger.debug("receive action: %s", action);
        Intent i = new Intent(context.getApplicationContext(), ReadAloudService.class);
        i.setAction(action);
        i.putExtra("id", intent.getStringExtra("id"));
        if (intent.hasExtra("index")) {
            i.putExtra("index", intent.getIntExtra("index", 0));
        }
        ContextCompat.startForegroundService(context, i);
    }

}

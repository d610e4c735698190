/*
 * Relays every broadcast whose action starts with the ReadAloudReceiver prefix to
 * ReadAloudService, copying the action and the string "id" extra unchanged and starting it through
 * ContextHelper.startServiceCompat; the service decides which of these actions it handles.
 */
package mark.via.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mark.via.service.ReadAloudService;

import unnamed.ContextHelper;
import unnamed.Logger;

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
        ContextHelper.startServiceCompat(context, i);
    }

}

/*
 * Wraps each read-aloud command in an intent that carries the action string and the item id, plus
 * an optional sentence index, and starts ReadAloudService with it as a foreground service.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import mark.via.service.ReadAloudService;

/**
 * Sends play, pause and stop commands to ReadAloudService.
 */
public final class ReadAloudControl {
    public static final String PLAY = "mark.via.receiver.ReadAloudReceiver.PLAY";
    public static final String PAUSE = "mark.via.receiver.ReadAloudReceiver.PAUSE";
    public static final String STOP = "mark.via.receiver.ReadAloudReceiver.STOP";

    private ReadAloudControl() {
    }

    public static void play(Context context, String id) {
        send(context, new Intent(PLAY).putExtra("id", id));
    }

    /**
     * Plays the item from the sentence at index.
     */
    public static void play(Context context, String id, int index) {
        // Only this overload adds an index extra; the plain play sends the id alone.
        send(context, new Intent(PLAY).putExtra("id", id).putExtra("index", index));
    }

    public static void pause(Context context, String id) {
        send(context, new Intent(PAUSE).putExtra("id", id));
    }

    public static void stop(Context context) {
        send(context, new Intent(STOP));
    }

    private static void send(Context context, Intent intent) {
        // Setting the class makes the intent explicit, so the action string only labels the
        // command.
        intent.setClass(context.getApplicationContext(), ReadAloudService.class);
        ContextCompat.startForegroundService(context, intent);
    }
}

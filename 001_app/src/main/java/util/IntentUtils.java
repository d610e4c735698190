package util;

import android.content.Context;
import android.content.Intent;

/**
 * Intents to other apps.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * Offers the text to the apps that take shared plain text.
     */
    public static void share(Context context, String text) {
        var send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

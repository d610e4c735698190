package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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

    /**
     * A mail to one address; extra, when given, is added below the body.
     */
    public static Intent createEmailIntent(String to, String subject, String body, String extra) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, extra == null || extra.isEmpty() ? body : body + "\n" + extra);
        return intent;
    }

    /** Views the URL; a null MIME type lets the system guess it from the URL. */
    public static Intent createViewIntent(String url, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (mime == null) {
            intent.setData(Uri.parse(url));
        } else {
            intent.setDataAndType(Uri.parse(url), mime);
        }
        return intent;
    }
}

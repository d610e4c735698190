package util;

import android.content.Intent;
import android.net.Uri;

/**
 * Intents to other apps.
 */
public final class IntentUtils {
    private IntentUtils() {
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

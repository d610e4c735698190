package util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import repository.AppRepository;

import unnamed.DownloadTask;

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
     * Views a finished download with the app that takes its type; a file goes through the app's
     * file provider.
     */
    public static Intent createViewIntent(DownloadTask task) {
        return buildViewIntent(AppRepository.getInstance().getContext(), task.getUri(), task.getMimeType());
    }

    public static Intent buildViewIntent(Context context, Uri uri, String mimeType) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(shareable(context, uri), mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Offers the file to the apps that take its type; false when none does.
     */
    public static boolean shareFile(Context context, Uri uri, String mimeType) {
        var send = new Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, shareable(context, uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return startActivity(context, Intent.createChooser(send, null));
    }

    /**
     * False when no app takes the intent.
     */
    public static boolean startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * A file is handed on through the app's file provider.
     */
    public static Uri shareable(Context context, Uri uri) {
        return "file".equals(uri.getScheme())
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(uri.getPath())) : uri;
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

package util;

import android.content.Context;
import android.content.Intent;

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
        var context = AppRepository.getInstance().getContext();
        var uri = task.getUri();
        if ("file".equals(uri.getScheme())) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(uri.getPath()));
        }
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, task.getMimeType())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}

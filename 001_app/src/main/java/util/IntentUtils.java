package util;

import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;

import repository.AppRepository;

import unnamed.DownloadTask;

/**
 * Intents that hand a file or a link to other apps.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * Views a finished download with the app that takes its type, through the app's file provider.
     */
    public static Intent createViewIntent(DownloadTask task) {
        var context = AppRepository.getInstance().getContext();
        var uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(task.getFilePath()));
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, task.getMimeType())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}

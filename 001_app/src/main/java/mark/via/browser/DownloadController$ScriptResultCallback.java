/*
 * Passes a script's outcome on for the download task stored under key. The generic onError and
 * onResult cast their argument and forward to the typed handlers.
 */
package mark.via.browser;

import androidx.webkit.JavaScriptExecutionException;

import executor.TaskExecutor;

import unnamed.ScriptCallback;

public class DownloadController$ScriptResultCallback implements ScriptCallback {
    public final DownloadController owner;
    public final String key;

    public DownloadController$ScriptResultCallback(DownloadController downloadController, String str) {
        this.owner = downloadController;
        this.key = str;
    }

    public void onJsError(JavaScriptExecutionException javaScriptExecutionException) {
        // The task status update runs on the background scheduler, not on the callback's thread.
        TaskExecutor.getExecutor().execute(() -> DownloadController.getTaskManager(owner).setStatus(key, 1));
    }

    public void onJsResult(String str) {
    }

    @Override
    public void onError(Throwable th) {
        onJsError((JavaScriptExecutionException) th);
    }

    @Override
    public void onResult(Object obj) {
        onJsResult((String) obj);
    }
}

package mark.via.browser;

import android.content.Intent;
import android.util.Base64;
import android.webkit.URLUtil;
import android.webkit.WebView;

import org.json.JSONObject;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

import com.valmeno.support.utils.Toasts;

import mark.via.download.DownloadActions;
import mark.via.download.DownloadFiles;

import repository.AppRepository;

import unnamed.DownloadTask;

/**
 * Hands the page's downloads to the download engine: the WebView's own downloads and the links
 * with a download attribute that the page's interceptor posts (action 104). Each becomes a task
 * in the download folder, started through DownloadService. While the browser shows, a finished
 * download gets a notice (StatusListener).
 */
public class DownloadController implements android.webkit.DownloadListener {
    public final BrowserFragment host;
    /**
     * Reads a blob of the page with a synchronous request, so that a blob the page no longer holds
     * throws into the script's callback, and posts its bytes as base64 with the task's key.
     */
    private static final String BLOB_SCRIPT = "(function(){var x=new XMLHttpRequest();x.open('GET',%s,false);"
            + "x.overrideMimeType('text/plain; charset=x-user-defined');x.send();var r=x.responseText,s='';"
            + "for(var i=0;i<r.length;i++)s+=String.fromCharCode(r.charCodeAt(i)&255);"
            + "window.via.postMessage(%s,JSON.stringify({action:104,key:%s,data:btoa(s)}))})()";
    private final DownloadController$StatusListener statusListener = new DownloadController$StatusListener(this);

    public DownloadController(BrowserFragment host, WebView webView) {
        this.host = host;
        webView.setDownloadListener(this);
        AppRepository.getInstance().downloadController().addStateListener(statusListener);
    }

    public static BrowserFragment getHost(DownloadController controller) {
        return controller.host;
    }

    /**
     * The download engine, which stores each task under its id.
     */
    public static unnamed.DownloadController getTaskManager(DownloadController controller) {
        return AppRepository.getInstance().downloadController();
    }

    /**
     * Opens the downloads screen.
     */
    public static Runnable getOpenDownloadsAction(DownloadController controller) {
        return () -> controller.host.handleIntent(new Intent(BrowserFragment.ACTION_DOWNLOADER));
    }

    public void release() {
        AppRepository.getInstance().downloadController().removeStateListener(statusListener);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        var name = guessFileName(url, contentDisposition, mimeType);
        start(url, name, mimeType, contentLength);
    }

    /**
     * A link the user clicked that names its file in its download attribute, or the bytes of a
     * blob that the page read for the task stored under key.
     */
    public void onDownloadMessage(JSONObject data, TabUtils.TabInfo frame) {
        if (data.has("key")) {
            getTaskManager(this).save(data.optString("key"), Base64.decode(data.optString("data"), Base64.DEFAULT));
            return;
        }
        var url = data.optString("url");
        // Only the last part of the given name, so the file stays in the download folder.
        var name = new java.io.File(data.optString("name")).getName();
        if (name.isEmpty() || "true".equals(name)) {
            name = guessFileName(url, null, null);
        }
        start(url, name, null, -1);
    }

    /**
     * URLUtil's name for the URL. A data or blob URL holds no file name, so its name comes from its
     * MIME type (a data URL's own when none is given), as for a URL that ends in a folder.
     */
    private static String guessFileName(String url, String contentDisposition, String mimeType) {
        if (!URLUtil.isDataUrl(url) && !url.startsWith("blob:")) {
            return URLUtil.guessFileName(url, contentDisposition, mimeType);
        }
        if (mimeType == null && URLUtil.isDataUrl(url)) {
            mimeType = url.substring(5).split("[;,]", 2)[0];
        }
        return URLUtil.guessFileName("", contentDisposition, mimeType);
    }

    /**
     * Only http, https, data and blob URLs are fetched; the id of the new task, or 0 when the URL
     * is refused. Only the page can read its blob: a script in it hands the bytes over.
     */
    public long start(String url, String name, String mimeType, long contentLength) {
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url) && !URLUtil.isDataUrl(url) && !url.startsWith("blob:")) {
            return 0;
        }
        // General's downloader row: a chosen app gets the link instead of the built-in engine.
        var downloader = AppRepository.prefs().getDownloader();
        if (!downloader.isEmpty() && URLUtil.isNetworkUrl(url)) {
            host.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).setPackage(downloader));
            return 0;
        }
        var task = new DownloadTask();
        task.setUrl(url);
        task.setName(name);
        task.setMimeType(mimeType);
        task.setTotalBytes(contentLength);
        task.setReferer(host.webView == null ? null : host.webView.getUrl());
        var directory = AppRepository.prefs().getDownloadDirectory();
        task.setDirectory(directory);
        // The file is made first; a folder that can't take it is told of and nothing starts.
        int saved = DownloadFiles.resolveSaveUri(host.requireContext(), task, directory);
        if (saved == 2 || saved == 3) {
            Toasts.show(host.requireContext(), ResourceIds.location_unavailable, DrawableIds.ic_warning);
            return 0;
        }
        long id = AppRepository.getInstance().downloadController().insert(task);
        if (url.startsWith("blob:")) {
            var key = String.valueOf(id);
            for (var tab : TabUtils.from(host.webView).getFrames()) {
                tab.evaluateScript(String.format(BLOB_SCRIPT, JSONObject.quote(url),
                        JSONObject.quote(host.pageBridge.getSecret()), JSONObject.quote(key)),
                        new DownloadController$ScriptResultCallback(this, key));
            }
            return id;
        }
        DownloadActions.resumeDownload(host.requireContext(), id);
        return id;
    }
}

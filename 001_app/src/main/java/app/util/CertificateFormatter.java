package app.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import java.io.File;

/**
 * Page and link helpers.
 */
public final class CertificateFormatter {
    private CertificateFormatter() {
    }

    /**
     * Opens the link in this browser.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.getPackageName());
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The WebView's HTTP cache. */
    public static void clearCache(Context context) {
        new WebView(context).clearCache(true);
    }

    /** The app's own cached files. */
    public static void clearCacheFiles(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                core.util.FileUtils.delete(file);
            }
        }
    }

    /** The browsing history table of the app database, when one is kept. */
    public static void clearHistory(Context context) {
        SQLiteDatabase db = repository.AppRepository.getInstance().databaseHolder().getDatabase();
        try (Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{"history"})) {
            if (c.moveToFirst()) {
                db.delete("history", null, null);
            }
        }
    }

    public static void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    public static void clearWebStorage() {
        WebStorage.getInstance().deleteAllData();
    }

    public static void clearFormData(Context context) {
        WebViewDatabase.getInstance(context).clearFormData();
    }

    /** Site storage and the permissions sites were given. */
    public static void clearSiteData(Context context) {
        WebStorage.getInstance().deleteAllData();
        GeolocationPermissions.getInstance().clearAll();
    }
}

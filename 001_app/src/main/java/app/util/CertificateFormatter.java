package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.text.format.Formatter;
import android.text.format.DateUtils;

import unnamed.SiteSettings;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;

import app.resources.ResourceIds;

/**
 * App-wide helpers: openUrl opens a link in this browser; the fullscreen player's per-host
 * permissions come from SiteSettings; formatTime shows a moment; format gives the text of an SSL
 * certificate for the error prompt.
 */
public final class CertificateFormatter {
    private CertificateFormatter() {
    }

    public static boolean allowsGestures(String host) {
        return SiteSettings.getInstance().allows(host, SiteSettings.NO_GESTURES);
    }

    public static boolean allowsToolbar(String host) {
        return SiteSettings.getInstance().allows(host, SiteSettings.NO_TOOLBAR);
    }

    public static boolean allowsSpeedAdjust(String host) {
        return SiteSettings.getInstance().allows(host, SiteSettings.NO_SPEED);
    }

    public static boolean allowsProgressGesture(String host) {
        return SiteSettings.getInstance().allows(host, SiteSettings.NO_PROGRESS_GESTURE);
    }

    // A byte count in the user's units, and opening a link in this browser.
    public static String formatBytes(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, mark.via.Shell.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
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

    /** The browsing history store. */
    public static void clearHistory(Context context) {
        repository.AppRepository.getInstance().historyStore().clearHistory();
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

    /** The date and time of a moment in the device's format. */
    public static String formatTime(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    /** To whom and by whom the certificate was issued, and when it is valid. */
    public static CharSequence format(Context context, SslCertificate certificate) {
        DateFormat dates = DateFormat.getDateTimeInstance();
        SslCertificate.DName to = certificate.getIssuedTo();
        SslCertificate.DName by = certificate.getIssuedBy();
        return context.getString(ResourceIds.ssl_certificate_text,
                to == null ? "" : to.getDName(), by == null ? "" : by.getDName(),
                certificate.getValidNotBeforeDate() == null ? "" : dates.format(certificate.getValidNotBeforeDate()),
                certificate.getValidNotAfterDate() == null ? "" : dates.format(certificate.getValidNotAfterDate()));
    }

    /** The MD5 digest of the text as 32 lowercase hex digits. */
    public static String hexDigest(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

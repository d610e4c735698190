/*
 * Builds the list of ways to open a downloaded file and then carries out the chosen one.
 * getOpenOptions turns the path into a URI, checks that it exists and fills in a MIME type if none
 * was given. It then adds the in-app PDF entry first and the sorted external apps after it.
 * openFile later takes one of those items and either opens the PDF viewer fragment or starts the
 * item's stored intent.
 */
package mark.via.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.utils.ColorUtils;
import com.valmeno.support.utils.DrawableUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import icons.IconLoader;

import mime.MimeTypes;

import helper.BundleBuilder;

import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.ThemeAttrIds;

import app.util.UriUtils;

import util.IntentUtils;

import pdf.PdfViewerFragment;

public abstract class FileOpenUtils {

    /**
     * Appends one entry per resolved activity, sorted by label ignoring case; a null label sorts
     * as an empty string, so it comes first.
     */
    public static void queryOpenApps(Context context, List<OpenAppItem> adapters,
                                     Uri fileUri, String mimeType) {
        Intent intent = buildOpenIntent(context, fileUri, mimeType);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        activities.sort(Comparator.comparing(
                (ResolveInfo info) -> {
                    CharSequence label = info.loadLabel(pm);
                    return label == null ? "" : label.toString();
                },
                String::compareToIgnoreCase
        ));
        for (ResolveInfo activity : activities) {
            if (activity.activityInfo == null) continue;
            // Each item gets its own copy of the intent, made explicit to one activity, so
            // starting it goes straight to that app without a chooser.
            Intent activityIntent = new Intent(intent);
            activityIntent.setComponent(new ComponentName(
                    activity.activityInfo.packageName,
                    activity.activityInfo.name));
            adapters.add(new OpenAppItem(
                    activity.loadLabel(pm),
                    activity.loadIcon(pm),
                    activityIntent
            ));
        }
    }

    /**
     * Adds the built-in viewer entry only when the MIME type is exactly application/pdf; any other
     * value, including null, leaves the list unchanged.
     */
    public static void addPdfOption(Context context, List<OpenAppItem> adapters, String mimeType) {
        if (!"application/pdf".equals(mimeType)) {
            return;
        }
        Drawable base = IconLoader.loadIcon(context, DrawableIds.ICON_TYPE_TEXT, ResourceIds.PDF_ICON_DESC);

        // 染色
        int tintColor = ColorUtils.getAttrColor(context, ThemeAttrIds.ICON_TINT);
        DrawableUtils.tint(base, tintColor);

        // 内边距
        int paddingDp = 4;
        // Converts dp to pixels and truncates: 4 dp at density 1.5 gives 6 px, and at 2.75 gives
        // 11 px.
        int padding = (int)
                (paddingDp * context.getResources().getDisplayMetrics().density);
        InsetDrawable drawable = new InsetDrawable(base, padding);
        String title = context.getString(ResourceIds.PDF_OPTION_TITLE);

        //noinspection DataFlowIssue
        adapters.add(new OpenAppItem(title, drawable, 2, null));
    }

    public static Intent buildOpenIntent(Context context, Uri fileUri, String mimeType) {
        Intent intent = IntentUtils.buildViewIntent(context, fileUri, mimeType);
        if ("application/vnd.android.package-archive".equals(mimeType)) {
            intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
        } else {
            intent.setAction(Intent.ACTION_VIEW);
        }
        // From API 24 this grants the target app read access to the data URI.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    /**
     * Returns false for an empty path, or for intent items with no intent or a failed start; the
     * PDF branch returns true once the fragment is opened.
     */
    public static boolean openFile(Fragment fragment, OpenAppItem item, String path) {
        Uri fileUri = parseUri(path);
        if (Uri.EMPTY.equals(fileUri)) return false;
        if (item.getTypeId() == 2) {
            FragmentUtils.open(fragment, PdfViewerFragment.class,
                    BundleBuilder.create()
                            .putString("pdfPath", fileUri.toString())
                            //noinspection DataFlowIssue
                            .putString("pdfName", UriUtils.getDisplayName(fragment.requireContext(), fileUri))
                            .build());
            return true;
        } else {
            // In this branch the path only serves the empty check, because queryOpenApps already
            // put the file URI into the stored intent.
            return item.getIntent() != null
                    && IntentUtils.startActivity(fragment.requireContext(), item.getIntent());
        }
    }

    /**
     * Empty or null input gives Uri.EMPTY, which callers test for. Strings UriUtils accepts as
     * file or content URIs are kept as parsed, and anything else, such as /sdcard/a.pdf, is
     * wrapped as a file URI.
     */
    public static Uri parseUri(String path) {
        if (TextUtils.isEmpty(path)) return Uri.EMPTY;
        Uri uri = Uri.parse(path);
        if (UriUtils.isFileUri(uri) || UriUtils.isContentUri(uri)) {
            return uri;
        }
        return Uri.fromFile(new File(path));
    }

    public static List<OpenAppItem> getOpenOptions(Context context, String path, String mimeType) {
        Uri fileUri = parseUri(path);
        // This returns the shared immutable empty list, so callers must not add to the result in
        // this case.
        if (Uri.EMPTY.equals(fileUri) || !UriUtils.exists(context, fileUri)) {
            return Collections.emptyList();
        }
        String fileName = UriUtils.getDisplayName(context, fileUri);
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = guessMimeType(context, fileUri, fileName);
        }
        List<OpenAppItem> options = new ArrayList<>();
        // The PDF entry goes in before the app query so it stays first, since the query sorts only
        // its own results.
        addPdfOption(context, options, mimeType);
        queryOpenApps(context, options, fileUri, mimeType);
        return options;
    }

    public static String guessMimeType(Context context, Uri fileUri, String fileName) {
        String mimeType = null;
        if (fileName != null) {
            int extensionIndex = fileName.lastIndexOf('.');
            // Takes the text after the last dot only when that dot is neither first nor last:
            // archive.tar.gz gives gz, while .nomedia and file. give nothing.
            if (extensionIndex > 0 && extensionIndex < fileName.length() - 1) {
                mimeType = MimeTypes.fromExtension(
                        fileName.substring(extensionIndex + 1),
                        null);
            }
        }
        if (mimeType == null && UriUtils.isContentUri(fileUri)) {
            mimeType = context.getContentResolver().getType(fileUri);
        }
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }

}

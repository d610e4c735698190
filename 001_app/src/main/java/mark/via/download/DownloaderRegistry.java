/*
 * Lists download handlers as two index-aligned arrays for a choice list. The built-in entry always
 * comes first with value "", followed by every other app that can view a generic binary file link.
 * The shared instance holds no state, so each call queries the package manager again.
 */
package mark.via.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloaders a download can go to: the built-in one ("") and each app that takes a file
 * link.
 */
public final class DownloaderRegistry {
    private static final DownloaderRegistry INSTANCE = new DownloaderRegistry();

    public static DownloaderRegistry getInstance() {
        return INSTANCE;
    }

    /** [0] the values (package names, "" built in), [1] their labels. */
    public String[][] loadChoices(Context context) {
        List<String> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        values.add("");
        labels.add(context.getString(mark.via.R.string.downloader_builtin));
        PackageManager pm = context.getPackageManager();
        // Resolving a view intent for an https link typed application/octet-stream finds the apps
        // that accept arbitrary files.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://example.org/file.bin"), "application/octet-stream");
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            String pkg = info.activityInfo.packageName;
            // Skips this app and any package already listed, for example one with several matching
            // activities, keeping the first label so values and labels stay aligned.
            if (!pkg.equals(context.getPackageName()) && !values.contains(pkg)) {
                values.add(pkg);
                labels.add(info.loadLabel(pm).toString());
            }
        }
        return new String[][]{values.toArray(new String[0]), labels.toArray(new String[0])};
    }
}

/*
 * Finds the .txt filter lists in the app's external "filters" folder and turns each one into a
 * subscription.
 */
package app.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.Setting;

/**
 * Lists kept on the device.
 */
public final class StorageHelper {
    private StorageHelper() {
    }

    /** One subscription per .txt list in the app's "filters" folder on external storage. */
    public static List<Setting> getLocalSubscriptions(Context context) {
        List<Setting> list = new ArrayList<>();
        // This is null when external storage is unavailable, and listFiles is null when the folder
        // is absent; either way the list comes back empty.
        File dir = context.getExternalFilesDir("filters");
        File[] files = dir == null ? null : dir.listFiles((d, name) -> name.endsWith(".txt"));
        if (files != null) {
            for (File file : files) {
                Setting item = new Setting();
                item.setTitle(file.getName());
                item.setUrl(Uri.fromFile(file).toString());
                // Each list gets its own rule file in internal storage. For example, "ads.txt"
                // maps to "local_ads.txt".
                item.setFile(FileStore.newFile(context, "local_" + file.getName()));
                list.add(item);
            }
        }
        return list;
    }
}

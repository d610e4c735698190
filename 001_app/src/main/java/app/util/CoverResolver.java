package app.util;

import android.content.Context;

import java.io.File;
import java.util.Set;

/**
 * Page thumbnails ("covers"), one file per key in the app's covers folder.
 */
public final class CoverResolver {
    private CoverResolver() {
    }

    public static File getStore(Context context) {
        return new File(context.getFilesDir(), "covers");
    }

    public static void removeKeys(File store, Set keys) {
        for (Object key : keys) {
            new File(store, String.valueOf(key)).delete();
        }
    }
}

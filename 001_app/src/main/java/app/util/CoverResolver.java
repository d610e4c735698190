package app.util;

import android.content.Context;

import java.io.File;
import java.util.Set;

import app.url.UrlHelper;
import repository.AppRepository;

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

    /** The file URL of the site's cover (kept under its host), or "" when there is none. */
    public static String resolveIcon(String url) {
        String host = UrlHelper.instance.getHost(url);
        File file = new File(getStore(AppRepository.getInstance().getContext()), String.valueOf(host));
        return host != null && file.isFile() ? "file://" + file.getAbsolutePath() : "";
    }
}

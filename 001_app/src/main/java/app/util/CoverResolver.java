package app.util;

import java.io.File;

import app.url.UrlHelper;
import repository.AppRepository;

/**
 * Page thumbnails ("covers"), one file per key in the app's covers folder.
 */
public final class CoverResolver {
    private CoverResolver() {
    }

    /** The file URL of the site's cover (kept under its host), or "" when there is none. */
    public static String resolveIcon(String url) {
        String host = UrlHelper.instance.getHost(url);
        File file = new File(new File(AppRepository.getInstance().getContext().getFilesDir(), "covers"), String.valueOf(host));
        return host != null && file.isFile() ? "file://" + file.getAbsolutePath() : "";
    }
}

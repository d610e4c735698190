package util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Where a site's icon is kept: one PNG per host in the cache.
 */
public final class FaviconLoader {
    private static final FaviconLoader INSTANCE = new FaviconLoader();

    public static FaviconLoader getInstance() {
        return INSTANCE;
    }

    public File forUrl(Context context, String url) {
        var host = url == null ? null : Uri.parse(url).getHost();
        return new File(new File(context.getCacheDir(), "favicons"), (host == null ? "_" : host) + ".png");
    }
}

package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import repository.AppRepository;

/**
 * Per-host settings: a mask of the page features a host is denied (reader mode, and the
 * fullscreen player's gestures, toolbar, speed and seek gesture). Hosts not listed are denied
 * nothing.
 */
public final class SiteSettings {
    public static final int NO_READ_MODE = 1;
    public static final int NO_GESTURES = 2;
    public static final int NO_TOOLBAR = 4;
    public static final int NO_SPEED = 8;
    public static final int NO_PROGRESS_GESTURE = 16;

    private static SiteSettings instance;
    private final SharedPreferences prefs;

    SiteSettings(Context context) {
        prefs = context.getSharedPreferences("site_settings", Context.MODE_PRIVATE);
    }

    public static synchronized SiteSettings getInstance() {
        if (instance == null) {
            instance = new SiteSettings(AppRepository.getInstance().getContext());
        }
        return instance;
    }

    public int getFlags(String host) {
        return host == null ? 0 : prefs.getInt(host, 0);
    }

    public void setFlags(String host, int flags) {
        prefs.edit().putInt(host, flags).apply();
    }

    public boolean allows(String host, int flag) {
        return (getFlags(host) & flag) == 0;
    }

    /**
     * Whether reader mode is turned off for the page's host.
     */
    public boolean isBlocked(String url) {
        return url != null && !allows(Uri.parse(url).getHost(), NO_READ_MODE);
    }
}

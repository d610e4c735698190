package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Facts about this build of the app: debuggable flag and the distribution channel, read from the
 * manifest.
 */
public final class AppInfo {
    static Application app;

    private AppInfo() {
    }

    public static boolean isDebuggable() {
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The "channel" meta-data of the application, or "default".
     */
    public static String getChannel(Context context) {
        try {
            var info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            var channel = info.metaData == null ? null : info.metaData.getString("channel");
            return channel == null ? "default" : channel;
        } catch (PackageManager.NameNotFoundException e) {
            return "default";
        }
    }
}

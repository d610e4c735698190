package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Restarts the app's task so that settings read at start (such as the language) apply.
 */
public final class AppRestarter {
    private AppRestarter() {
    }

    public static void restart(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}

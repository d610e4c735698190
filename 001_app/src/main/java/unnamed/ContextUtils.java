/*
 * Returns the application context of the given context.
 */
package unnamed;

import android.content.Context;

public final class ContextUtils {
    private ContextUtils() {
    }

    public static Context get(Context context) {
        return context.getApplicationContext();
    }
}

package unnamed;

import android.content.Context;

/**
 * Hands out the one read-aloud manager of the app.
 */
public final class ReadAloudInjector {
    private static ReadAloudManager manager;

    private ReadAloudInjector() {
    }

    public static synchronized ReadAloudManager provideManager(Context context) {
        if (manager == null) {
            manager = new ReadAloudManager(context.getApplicationContext());
        }
        return manager;
    }
}

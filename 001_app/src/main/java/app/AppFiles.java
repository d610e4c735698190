/*
 * Gives the locations under the app's files folder where the tab session is saved, in bundle and
 * JSON form.
 */
package app;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its own files.
 */
public class AppFiles {
    private final File root;

    public AppFiles(Context context) {
        root = context.getFilesDir();
    }

    public File getTabBundleFile() {
        return new File(root, "tabs/session.bundle");
    }

    public File getTabJsonFile() {
        return new File(root, "tabs/session.json");
    }
}

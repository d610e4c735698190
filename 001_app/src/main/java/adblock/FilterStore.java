package adblock;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import logging.Logger;

/**
 * The user's own filter rules, one per line in a file of the app's files folder.
 */
public class FilterStore {
    private final File rules;

    public FilterStore(Context context) {
        rules = new File(new File(context.getFilesDir(), "filters"), "custom.txt");
    }

    public String getRulesPath() {
        return rules.getPath();
    }

    public boolean saveRules(String text) {
        File parent = rules.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(rules)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
    }
}

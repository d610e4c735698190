package sources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import app.util.FileStore;

import filters.FilterParser;

import logging.Logger;

import model.Setting;

/**
 * Downloads a subscription's rule list and reads back what it holds.
 */
public final class SettingHelper {
    private SettingHelper() {
    }

    /** Fetches the URL into the file, replacing it only when the whole list arrived. */
    public static boolean download(String url, String file) {
        File target = new File(file);
        File part = new File(file + ".part");
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Logger.error(e);
            part.delete();
            return false;
        }
    }

    /** Sets the entry's rule count and update time from its file. */
    public static void refresh(Setting item) {
        int count = 0;
        for (String line : FileStore.listFiles(item.getFile())) {
            String rule = line.trim();
            if (!rule.startsWith("!") && !rule.startsWith("[") && FilterParser.parse(rule) != null) {
                count++;
            }
        }
        item.setPageCount(count);
        item.setLastViewedTime(new File(item.getFile()).lastModified());
    }
}

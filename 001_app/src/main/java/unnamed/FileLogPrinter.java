/*
 * Each call checks the file size, rotates if needed, then appends one timestamped line and closes
 * the file. Being synchronized keeps rotation, appends and the shared date format from
 * interleaving between threads.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import logging.Logger;

/**
 * Appends log lines to a file; when the file passes maxSizeMb it moves to "<path>.1" and a new one
 * starts.
 */
public class FileLogPrinter implements Logger.Printer {
    /**
     * Indexed by Android log priority, VERBOSE 2 to ASSERT 7; 0 and 1 give '?'.
     */
    private static final String LEVELS = "??VDIWEA";
    private final File file;
    private final long maxBytes;
    private final SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public FileLogPrinter(String path, int maxSizeMb) {
        this.file = new File(path);
        this.maxBytes = maxSizeMb * 1024L * 1024L;
    }

    @Override
    public synchronized void print(int priority, String message) {
        // Only one old file is kept. With maxSizeMb 2, rotation starts past 2,097,152 bytes.
        if (file.length() > maxBytes) {
            var old = new File(file.getPath() + ".1");
            old.delete();
            file.renameTo(old);
        }
        try (var writer = new FileWriter(file, true)) {
            writer.write(format.format(new Date()) + " " + LEVELS.charAt(priority) + " " + message + "\n");
        } catch (IOException e) {
            Log.w(Logger.TAG, "log file: " + e);
        }
    }
}

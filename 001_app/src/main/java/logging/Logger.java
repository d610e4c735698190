/*
 * Formats each message with Locale.US and sends it at its priority to logcat under TAG, then to
 * each registered Printer in the order they were added. The printers sit in one static
 * copy-on-write list shared by all threads, and every level method ends in print. Messages passed
 * without arguments go out exactly as written.
 */
package logging;

import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's static logger: each line goes to logcat and to every printer added, such as the log
 * file that BrowserApp sets up.
 */
public final class Logger {
    public static final String TAG = "Browser";

    /**
     * Receives each formatted log line with its android.util.Log priority.
     */
    public interface Printer {
        void print(int priority, String message);
    }

    /**
     * Copy-on-write: the loop in print walks a snapshot, so a printer added while another thread
     * is logging cannot break that loop and only receives later lines.
     */
    private static final List<Printer> printers = new CopyOnWriteArrayList<>();

    private Logger() {
    }

    /**
     * There is no duplicate check, so adding the same printer twice makes it receive every line
     * twice.
     */
    public static void addPrinter(Printer printer) {
        printers.add(printer);
    }

    public static void debug(String format, Object... args) {
        print(Log.DEBUG, format(format, args));
    }

    public static void info(String format, Object... args) {
        print(Log.INFO, format(format, args));
    }

    public static void log(String format, Object... args) {
        print(Log.INFO, format(format, args));
    }

    public static void warn(String message) {
        print(Log.WARN, message);
    }

    public static void warn(Throwable t) {
        print(Log.WARN, Log.getStackTraceString(t));
    }

    public static void error(Throwable t) {
        print(Log.ERROR, Log.getStackTraceString(t));
    }

    /**
     * The formatted text comes first, then a newline, then the stack trace.
     */
    public static void errorf(Throwable t, String format, Object... args) {
        print(Log.ERROR, format(format, args) + "\n" + Log.getStackTraceString(t));
    }

    /**
     * With no arguments the text skips String.format, so a plain message such as "100%" is not
     * parsed as a format and cannot throw; Locale.US keeps numbers fixed, e.g. %.1f of 1.5 gives
     * "1.5", not "1,5".
     */
    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(Locale.US, format, args);
    }

    /**
     * Logcat is written before any printer; an exception from a printer reaches the caller and
     * skips the printers after it.
     */
    private static void print(int priority, String message) {
        Log.println(priority, TAG, message);
        for (Printer printer : printers) {
            printer.print(priority, message);
        }
    }
}

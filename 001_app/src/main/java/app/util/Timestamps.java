package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Timestamps {
    private Timestamps() {
    }

    /** The current time for file names, e.g. 20250131_235959. */
    public static String now() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
    }
}

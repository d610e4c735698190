package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleUtils {
    private LocaleUtils() {
    }

    /**
     * Puts the language tag ("en", "zh-CN") into the configuration, on top of the context's own.
     */
    public static void applyLanguage(Context context, Configuration config, String language) {
        config.setTo(context.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(language));
    }

    /**
     * Makes the configuration's locale the process default too.
     */
    public static void applyDefaults(Configuration config) {
        Locale locale = config.getLocales().get(0);
        Locale.setDefault(locale);
        LocaleList.setDefault(new LocaleList(locale));
    }
}

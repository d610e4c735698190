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

    // Search suggestions: the default locale's tag ("zh-TW") and a tag's language ("zh")
    public static String getLocaleTag() {
        return Locale.getDefault().toLanguageTag();
    }

    public static String getLanguage(String tag) {
        int dash = tag.indexOf('-');
        return dash < 0 ? tag : tag.substring(0, dash);
    }
}

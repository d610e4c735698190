/*
 * Turns language tags into names written in their own language. It also lists the tags the app
 * offers, mapped to those names. displayName handles Chinese tags by hand and sends every other
 * tag through Locale, and returns the caller's fallback when no usable name comes out.
 */
package app.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import androidx.core.os.LocaleListCompat;

public abstract class LanguageNames {
    public static String displayName(String languageTag, String fallback) {
        if (languageTag == null || languageTag.isEmpty()) {
            return fallback;
        }
        // Any tag starting with "zh-" that is zh-Hant… or zh-TW gets the traditional name, and
        // every other one, zh-HK included, gets the simplified name. A bare "zh" has no dash and
        // goes through Locale below.
        if (languageTag.startsWith("zh-")) {
            if (languageTag.startsWith("zh-Hant") || languageTag.equals("zh-TW")) {
                return "中文(繁體)";
            }
            return "中文(简体)";
        }
        // The first locale in the list names itself, and a country is added in parentheses, for
        // example "pt-BR" gives "português(Brasil)".
        Locale locale = LocaleListCompat.forLanguageTags(languageTag).get(0);
        String name = locale.getDisplayLanguage(locale);
        String country = locale.getDisplayCountry(locale);
        if (!country.isEmpty()) {
            name += "(" + country + ")";
        }
        // When Locale knows no name it returns the code itself, so an unknown tag such as "xx"
        // equals its result and yields the fallback.
        if (languageTag.equals(name)) {
            return fallback;
        }
        return name;
    }
    /**
     * Builds a new HashMap on every call, so iteration order is not the order below. Only the
     * first three entries exist outside the global edition.
     */
    public static Map supportedLanguages() {
        Map m = new HashMap<String, String>();
        m.put("en", "English");
        m.put("zh-CN", "中文(简体)");
        m.put("zh-TW", "中文(繁體)");
        if (!BuildInfo.isGlobalEdition()) {
            return m;
        }
        m.put("ar", "العربية");
        m.put("az", "azərbaycan");
        m.put("be", "беларуская");
        m.put("bn", "বাংলা");
        m.put("cs", "čeština");
        m.put("da", "Dansk");
        m.put("de", "Deutsch");
        m.put("es", "español");
        m.put("fa", "فارسی");
        m.put("fil", "Filipino");
        m.put("fr", "français");
        m.put("hi", "हिन्दी");
        m.put("hr", "hrvatski");
        m.put("hu", "magyar");
        m.put("in", "Indonesia");
        m.put("it", "italiano");
        m.put("ja", "日本語");
        m.put("ko", "한국어");
        m.put("lt", "lietuvių");
        m.put("ne", "नेपाली");
        m.put("pl", "polski");
        m.put("pt", "português");
        m.put("pt-BR", "português(Brasil)");
        m.put("ro", "română");
        m.put("ru", "русский");
        m.put("sk", "slovenčina");
        m.put("sl", "slovenščina");
        m.put("ta", "தமிழ்");
        m.put("tr", "Türkçe");
        m.put("uk", "українська");
        m.put("uz", "o‘zbek");
        m.put("vi", "Tiếng Việt");
        m.put("th", "ภาษาไทย");
        return m;
    }
}

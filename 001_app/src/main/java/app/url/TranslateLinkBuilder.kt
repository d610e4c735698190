/*
 * Builds page-translation URLs for Baidu and Google and drives a language picker inside a
 * ScriptHost. buildViaScript turns a page URL into a JavaScript statement that posts it to
 * window.via with action 108. showLanguageList and sendLanguageType hand that statement, with a
 * language list or a language type, to ScriptTemplates and evaluate the resulting script on the
 * host. Both return false only when they run nothing.
 */
package app.url

import app.util.UrlCodec as HtmlEscaper

object TranslateLinkBuilder {

    fun buildBaiduUrl(url: String?, lang: String?): String? {
        // Null or empty input gives null, as does an encoder that returns null.
        if (url.isNullOrEmpty() || lang.isNullOrEmpty()) return null
        val encodedUrl = HtmlEscaper.encode(url) ?: return null
        // Baidu receives only the base code, so "zh-CN" is sent as "zh", while Google gets lang
        // unchanged.
        return "https://fanyi.baidu.com/transpage?query=$encodedUrl&source=url&ie=utf8&from=auto&to=${baseLanguageCode(lang)}&render=1"
    }

    fun buildViaScript(url: String?): String {
        return if (url.isNullOrEmpty()) "" else
            "window.via.postMessage('${escapeJsString(url)}', JSON.stringify({action: 108}));"
    }

    private fun escapeJsString(value: String): String {
        val sb = StringBuilder(value.length + 16)
        for (c in value) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '\'' -> sb.append("\\'")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '<' -> sb.append("\\u003c")
                '>' -> sb.append("\\u003e")
                '\u2028' -> sb.append("\\u2028")
                '\u2029' -> sb.append("\\u2029")
                else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
            }
        }
        return sb.toString()
    }

    fun buildGoogleUrl(url: String?, lang: String?): String? {
        if (url.isNullOrEmpty() || lang.isNullOrEmpty()) return null
        val encodedUrl = HtmlEscaper.encode(url) ?: return null
        return "https://translate.google.com/translate?sl=auto&tl=$lang&u=$encodedUrl"
    }

    fun baseLanguageCode(lang: String): String {
        // "pt-BR" gives "pt"; a code with no dash is returned as it is.
        val dashIndex = lang.indexOf('-')
        if (dashIndex < 0) return lang
        return lang.substring(0, dashIndex)
    }

    fun showLanguageList(host: ScriptHost?, currentLang: String?, url: String?): Boolean {
        if (host == null || currentLang.isNullOrEmpty()) return false
        // Any code beginning with "zh-" gets the shorter list.
        val languages = if (currentLang.startsWith("zh-")) {
            mutableListOf(
                "en", "ar", "ja", "ko", "ru", "fr", "de", "es", "it", "pt",
                "zh-CN", "zh-TW"
            )
        } else {
            mutableListOf(
                "en", "ar", "az", "be", "bn", "cs", "da", "de", "es", "fa",
                "fil", "fr", "hi", "hr", "hu", "id", "in", "it", "ja", "ko",
                "lt", "ne", "pl", "pt", "pt-BR", "ro", "ru", "sk", "sl",
                "ta", "th", "tr", "uk", "uz", "vi", "zh-CN", "zh-TW"
            )
        }
        // The current language is moved to the front of the sorted list
        val currentIndex = languages.indexOf(currentLang)
        // Removing the code before sorting keeps it from appearing twice. Example: "zh-TW" yields
        // "zh-TW,ar,de,en,es,fr,it,ja,ko,pt,ru,zh-CN". A code not in the list is still put first.
        if (currentIndex >= 0) {
            languages.removeAt(currentIndex)
        }
        languages.sort()
        languages.add(0, currentLang)
        val langList = languages.joinToString(",")
        host.evaluate(ScriptTemplates.buildLanguageListScript(langList, buildViaScript(url)))
        return true
    }

    fun sendLanguageType(host: ScriptHost?, currentLang: String?, url: String?): Boolean {
        if (host == null) return false
        // "zh-TW" and "zh-HK" map to traditional and other "zh-" codes to simplified. Null or any
        // other code maps to "english", and unlike showLanguageList the script is still evaluated.
        val langType = if (!currentLang.isNullOrEmpty() && currentLang.startsWith("zh-")) {
            if (currentLang.endsWith("TW") || currentLang.endsWith("HK")) {
                "chinese_traditional"
            } else {
                "chinese_simplified"
            }
        } else {
            "english"
        }
        host.evaluate(ScriptTemplates.buildLanguageTypeScript(langType, buildViaScript(url)))
        return true
    }
}

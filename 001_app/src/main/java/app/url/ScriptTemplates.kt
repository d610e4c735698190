package app.url

import org.json.JSONObject

/**
 * Scripts that hand the translator panel (ScriptConfigFactory.createTranslatorScript) its
 * languages or language type; the panel runs viaScript when the user asks to translate.
 */
object ScriptTemplates {
    fun buildLanguageListScript(langCsv: String, viaScript: String): String =
        "window.__viaTranslator&&window.__viaTranslator.setLanguages(${JSONObject.quote(langCsv)}.split(','),function(){$viaScript});"

    fun buildLanguageTypeScript(type: String, viaScript: String): String =
        "window.__viaTranslator&&window.__viaTranslator.setType(${JSONObject.quote(type)},function(){$viaScript});"
}

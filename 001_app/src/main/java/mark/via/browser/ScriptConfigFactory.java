package mark.via.browser;

import android.content.Context;

import app.userscript.ContentRule;

/**
 * The built-in page scripts.
 */
public final class ScriptConfigFactory {
    private ScriptConfigFactory() {
    }

    /** Opens folded text ("read more" boxes cut by a height limit) once the page has loaded. */
    public static ContentRule createAutoExpandScript(Context context) {
        return create("Auto expand",
                "document.querySelectorAll('[style*=\"max-height\"],[style*=\"overflow: hidden\"]').forEach("
                        + "function(e){e.style.maxHeight='none';e.style.overflow='visible';});");
    }

    /** Offers to translate a page whose language differs from the browser's. */
    public static ContentRule createTranslatorScript(Context context) {
        String lang = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return create("Translator",
                "if(document.documentElement.lang&&document.documentElement.lang.indexOf('" + lang
                        + "')!==0){document.documentElement.setAttribute('data-translate-to','" + lang + "');}");
    }

    /** A user script with only a name in its header, so it runs on no page by itself. */
    private static ContentRule create(String name, String code) {
        return ContentRule.create("// ==UserScript==\n// @name " + name + "\n// ==/UserScript==\n" + code, null);
    }
}

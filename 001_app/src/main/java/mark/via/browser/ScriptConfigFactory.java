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

    /**
     * The translator panel, with its strings in the app language (TranslatorI18n). Its stored
     * row (id -101) is the switch; PageTranslator gives pages this script and then the languages
     * (TranslateLinkBuilder). The panel shows when the page's language differs from the first one,
     * and its Translate runs the callback the languages came with.
     */
    public static ContentRule createTranslatorScript(Context context) {
        return create("Translator", "(function(cfg){if(window.__viaTranslator)return;"
                + "var T=window.__viaTranslator={lang:'',provider:'google',languages:[],strings:{}},box,go;"
                + "function el(t,x){var e=document.createElement(t);if(x)e.textContent=x;return e}"
                + "function pick(a,v,f){var l=el('select');a.forEach(function(c){var o=el('option',c);o.value=c;l.appendChild(o)});"
                + "l.value=v;l.onchange=function(){f(l.value)};return l}"
                + "function show(){if(box)box.remove();var s=T.strings,p=document.documentElement.lang||'';"
                + "if(!go||!T.languages.length||!s.translate||p.split('-')[0]===T.lang.split('-')[0])return;"
                + "box=el('div');box.style.cssText='position:fixed;left:8px;right:8px;bottom:8px;z-index:2147483647;"
                + "background:#fff;color:#000;padding:8px;border:1px solid #888;font:14px sans-serif';"
                + "box.appendChild(el('b',s.panelTitle));box.appendChild(el('div',s.targetLanguage));"
                + "box.appendChild(pick(T.languages,T.lang,function(v){T.lang=v}));box.appendChild(el('div',s.provider));"
                + "box.appendChild(pick(['google','baidu'],T.provider,function(v){T.provider=v}));"
                + "var t=el('button',s.translate);t.onclick=function(){box.remove();go()};box.appendChild(t);"
                + "var c=el('button',s.cancel);c.onclick=function(){box.remove()};box.appendChild(c);document.body.appendChild(box)}"
                + "T.setLanguages=function(list,cb){T.languages=list;T.lang=list[0];go=cb;show()};"
                + "T.setType=function(type,cb){T.provider=type.indexOf('chinese')===0?'baidu':'google';go=cb;show()};"
                + "fetch(cfg.translatorI18n).then(function(r){return r.json()}).then(function(s){T.strings=s;show()});"
                + "})(" + TranslatorI18n.buildTranslatorI18nJson(context) + ");");
    }

    /** A user script with only a name in its header, so it runs on no page by itself. */
    private static ContentRule create(String name, String code) {
        return ContentRule.create("// ==UserScript==\n// @name " + name + "\n// ==/UserScript==\n" + code, null);
    }
}

/*
 * Holds the reader-mode JavaScript and runs it through a WebViewTarget, turning each script's
 * reply into an Integer or a Boolean for a Kotlin callback. ENABLE moves the page body into a
 * hidden via_reader_original div and adds a cleaned copy of the main text as via_reader. RESET
 * moves the body back and removes the reader's style elements, including via_reader_style, where
 * apply writes its CSS.
 */
package unnamed;

import android.graphics.Color;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * The reader-mode scripts. The reader takes the page's main text (article, main, or the block
 * with the most paragraph text) into a plain column and keeps the original page hidden beside it.
 * Replies: enable 0 on, 1 failed, 3 already on, 4 nothing readable; reset 0 off, 1 failed, 2 was
 * not on; queryMode 3 on, 1 readable, 0 not readable.
 */
public final class ReadModeScripts {
    public static final ReadModeScripts INSTANCE = new ReadModeScripts();

    /**
     * Takes article or main first. Otherwise it adds up the trimmed paragraph text length per
     * parent and picks the largest parent, which needs at least 80 characters; two paragraphs of
     * 50 and 40 under one div give 90 and qualify.
     */
    static final String FIND_ROOT = "function viaRoot(d){var r=d.querySelector('article')||d.querySelector('main');"
            + "if(r)return r;var best=null,top=0,m=new Map();d.querySelectorAll('p').forEach(function(p){"
            + "var e=p.parentElement,s=(m.get(e)||0)+(p.textContent||'').trim().length;m.set(e,s);"
            + "if(s>top){top=s;best=e;}});return top>=80?best:null;}";
    /**
     * An existing via_reader element makes a second call return 3 instead of nesting another
     * reader. The clone has scripts, forms, navigation and similar elements removed, while the
     * original nodes are moved rather than copied, so RESET can put them back.
     */
    static final String ENABLE = "(function(){var d=document;if(d.getElementById('via_reader'))return 3;"
            + "if(!d.body)return 4;" + FIND_ROOT + "var root=viaRoot(d);if(!root)return 4;try{"
            + "var box=d.createElement('div');box.id='via_reader';var h=d.createElement('h1');h.textContent=d.title;"
            + "box.appendChild(h);box.appendChild(root.cloneNode(true));"
            + "box.querySelectorAll('script,style,iframe,form,nav,aside,button,input').forEach(function(e){e.remove();});"
            + "var orig=d.createElement('div');orig.id='via_reader_original';orig.style.display='none';"
            + "while(d.body.firstChild)orig.appendChild(d.body.firstChild);d.body.appendChild(orig);d.body.appendChild(box);"
            + "var st=d.createElement('style');st.id='via_reader_base';st.textContent='#via_reader{max-width:42em;"
            + "margin:0 auto;padding:1em;font-size:18px;line-height:1.7;color:#222}#via_reader img{max-width:100%;height:auto}';"
            + "(d.head||d.body).appendChild(st);window.scrollTo(0,0);return 0;}catch(e){return 1;}})()";
    static final String RESET = "(function(){var d=document,box=d.getElementById('via_reader');if(!box)return 2;try{"
            + "var orig=d.getElementById('via_reader_original');box.remove();"
            + "if(orig){while(orig.firstChild)d.body.insertBefore(orig.firstChild,orig);orig.remove();}"
            + "['via_reader_base','via_reader_style'].forEach(function(i){var e=d.getElementById(i);if(e)e.remove();});"
            + "return 0;}catch(e){return 1;}})()";
    static final String QUERY = "(function(){var d=document;if(d.getElementById('via_reader'))return 3;" + FIND_ROOT
            + "return d.body&&viaRoot(d)?1:0;})()";
    static final String AVAILABLE = "!!(document&&document.body)";

    private ReadModeScripts() {
    }

    public void enable(WebViewTarget target, Function1<Integer, ?> callback) {
        target.evaluate(ENABLE, result -> callback.invoke(parseInt(result)));
    }

    public void reset(WebViewTarget target, Function1<Integer, ?> callback) {
        target.evaluate(RESET, result -> callback.invoke(parseInt(result)));
    }

    public void queryMode(WebViewTarget target, Function1<Integer, ?> callback) {
        target.evaluate(QUERY, result -> callback.invoke(parseInt(result)));
    }

    public void checkAvailable(WebViewTarget target, Function1<Boolean, ?> callback) {
        // The script yields a JavaScript boolean, so the reply text is compared with "true".
        target.evaluate(AVAILABLE, result -> callback.invoke("true".equals(result)));
    }

    /**
     * Puts the reader's colours and the user's style on the page: a light background of the
     * accent's hue at the given saturation (percent), or none for colour -1.
     */
    public void apply(WebViewTarget target, int color, int saturation, String style) {
        String css = "";
        if (color != -1) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Saturation is scaled into the range 0 to 0.3 and brightness is fixed at 0.97, so
            // saturation 50 gives 0.15, a pale tint of the accent's hue.
            hsv[1] = saturation / 100f * 0.3f;
            hsv[2] = 0.97f;
            // Masking off the alpha byte leaves exactly six hex digits for the CSS colour.
            css = String.format("html,body,#via_reader{background:#%06X}", Color.HSVToColor(hsv) & 0xFFFFFF);
        }
        css += style == null ? "" : style;
        // Reusing one style element by its id replaces earlier reader CSS instead of adding more;
        // JSONObject.quote turns the CSS into a valid JavaScript string literal.
        target.evaluate("(function(){var d=document,s=d.getElementById('via_reader_style');if(!s){s=d.createElement('style');"
                + "s.id='via_reader_style';(d.head||d.documentElement).appendChild(s);}s.textContent="
                + JSONObject.quote(css) + ";})()", null);
    }

    static Integer parseInt(String result) {
        try {
            // Quotes are stripped because the reply may arrive as a JSON string such as "\"3\"";
            // text that is not a number, such as "null", gives null.
            return result == null ? null : Integer.valueOf(result.replace("\"", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

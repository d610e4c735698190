/*
 * Builds a JavaScript snippet that adds an @font-face rule for the given font URL and applies that
 * font with !important to body text. Elements whose tags, attributes or classes match common icon
 * and player patterns are skipped. The snippet reuses a style element with a fixed id when one
 * exists, so running it again replaces the rule instead of adding another.
 */
package mark.via.browser;

import android.content.Context;

import org.json.JSONObject;

public abstract class CustomFontScripts {
    public static String customFontScript(Context context, String fontUrl) {
        String id = "via_custom_font";
        // __PATH__ is the only placeholder; the fonts after ViaCustomFont are the fallbacks the
        // CSS font-family rule uses when the custom font can't be used.
        String base = "@font-face{font-family:ViaCustomFont;font-display:swap;src:url(\"__PATH__\")}"
                + "body,body :not(.bi):not(.bx):not(.bxr):not(.docon):not(.fa):not(.fab):not(.fad):not(.fal):not(.far):not(.fas):not(.glyphicon):not(.icon):not(.la):not(.las)"
                + ":not(.material-icons):not(.material-icons-outlined):not(.material-icons-round):not(.material-icons-sharp)"
                + ":not(.material-icons-two-tone):not(.material-symbols-outlined):not(.material-symbols-rounded)"
                + ":not(.material-symbols-sharp):not(.md):not(.typcn):not(.uni-btn-icon):not(.uni-icons)"
                + ":not(ion-icon):not(mat-icon):not(maticon):not(mdui-icon):not(i[data-feather]):not(span[data-feather])"
                + ":not(i[class^=\"ri-\"]):not(span[class^=\"ri-\"]):not([class*=\"fa-\"]):not([class*=\"mce-i-\"])"
                + ":not([class*=FONT]):not([class*=Font]):not([class*=ICON]):not([class*=Icon]):not([class*=arrow])"
                + ":not([class*=font]):not([class*=icon]):not([class*=player]):not([class*=sf])"
                + "{font-family:ViaCustomFont,system-ui,-apple-system,\"Segoe UI\",Roboto,\"Helvetica Neue\",Arial,\"Noto Sans\",\"Liberation Sans\",sans-serif,\"Apple Color Emoji\",\"Segoe UI Emoji\",\"Segoe UI Symbol\",\"Noto Color Emoji\"!important}";
        // The URL sits in a CSS string and the CSS in a JS string, so each is escaped for its
        // place.
        String css = base.replace("__PATH__", fontUrl.replace("\\", "\\\\").replace("\"", "\\\""));
        // JSONObject.quote wraps the CSS in double quotes and escapes it, so it drops into "var
        // f=" as a JavaScript string literal.
        return "(function(){var i='" + id + "';var f=" + JSONObject.quote(css) + ";var s=document.getElementById(i);if(s){s.innerHTML=f}else{s=document.createElement('style');s.id=i;s.type='text/css';s.innerHTML=f;document.head.appendChild(s)}})();";
    }
}

/*
 * Returns two JavaScript snippets for a page's viewport meta tag: one forces a minimum layout
 * width, and the other trims the tag's content.
 */
package mark.via.browser;

import android.content.Context;

public abstract class ViewportScripts {
    public static String viewportScript(Context context, int desiredMinWidth) {
        // Keeps one viewport tag (the one marked data-width, else a new one) and removes the rest.
        // It sets width to the larger of desiredMinWidth and the first-seen innerWidth, which
        // data-width remembers, and runs now and again on load.
        return "(function(){function e(){var b=document.getElementsByTagName(\"head\")[0];if(null!=b){var f=__WIDTH__,a=document.createElement(\"meta\");a.setAttribute(\"name\",\"viewport\");document.querySelectorAll('meta[name=\"viewport\"]').forEach(function(c){c.hasAttribute(\"data-width\")?a=c:c.remove()});var d=window.innerWidth;a.hasAttribute(\"data-width\")&&(d=a.getAttribute(\"data-width\"));a.setAttribute(\"content\",\"width=\"+Math.max(f,d)+\", user-scalable=1\");a.setAttribute(\"data-width\",d);b.appendChild(a)}}e();window.addEventListener(\"load\",\nfunction(b){e()})})();"
                .replace("__WIDTH__", String.valueOf(desiredMinWidth));
    }

    public static String viewportCleanupScript(Context context) {
        // Keeps only the width, initial-scale and minimum-scale entries of the first viewport tag,
        // dropping others such as user-scalable.
        return "(function(){var b=document.querySelector(\"meta[name=viewport]\");if(b){for(var d=b.getAttribute(\"content\").split(\",\"),e=[],c=0;c<d.length;c++){var a=d[c].trim();(a.startsWith(\"width\")||a.startsWith(\"initial-scale\")||a.startsWith(\"minimum-scale\"))&&e.push(a)}b.setAttribute(\"content\",e.join(\",\").trim())}})();";
    }
}

/*
 * Builds JavaScript strings for injection into pages. These are a context-menu trigger at a
 * relative point, a download-link interceptor that posts through the page bridge with a nonce, a
 * free-selection template whose placeholders the caller fills, and the per-page script list chosen
 * from preferences. Values are spliced in with plain String.replace, which replaces every
 * occurrence of a placeholder.
 */
package mark.via.browser;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import prefs.AppPrefs;

public abstract class ScriptBuilders
{
    /**
     * The ratios are written with two decimals under Locale.ROOT so the decimal mark is always the
     * dot that JavaScript needs; 0.456f becomes 0.46. The script clamps both ratios to 0..1 and
     * scales them by the visual viewport plus its offsets, or by the inner window size. It takes
     * the element at that point, falling back to document, and dispatches a bubbling contextmenu
     * MouseEvent with button 2 there. Unlike the other builders, this one returns a javascript:
     * URL.
     */
    public static String buildContextMenuScript(Context context, float ratioX, float ratioY)
    {
        String template = "javascript:(function(){var a=__RX__,c=__RY__;a=Math.max(0,Math.min(1,a));c=Math.max(0,Math.min(1,c));if(window.visualViewport){var b=window.visualViewport;a=b.offsetLeft+a*b.width;b=b.offsetTop+c*b.height}else a*=window.innerWidth,b=c*window.innerHeight;c=document.elementFromPoint(a,b)||document;a=new MouseEvent(\"contextmenu\",{bubbles:!0,cancelable:!1,view:window,button:2,buttons:0,clientX:a,clientY:b});c.dispatchEvent(a)})();";

        return template.replace("__RX__",
                        String.format(Locale.ROOT, "%.2f", ratioX))
                .replace("__RY__",
                        String.format(Locale.ROOT,"%.2f", ratioY));
    }

    /**
     * The script keeps its scan function on window under a fixed key, so a second injection only
     * rescans instead of wrapping document.createElement again. The wrapper gives each anchor made
     * through createElement a click listener, and existing a[download] links get one once the DOM
     * is loaded. A rescan runs only when documentElement has changed. A click posts JSON with the
     * nonce, an action code, the href and the download name to window.via2, or else to window.via
     * with the nonce first. Clicks are skipped for missing or "undefined"/"null" names and for
     * hrefs over 1048576 characters, and errors are swallowed.
     */
    public static String buildDownloadScript(Context context, String nonce)
    {
        String template = "(function(){let n=\"via-dl1\";if(window[n])window[n]();else{var t;window[n]=c;c();(function(){const n=document.createElement;document.createElement=function(t,o){if(\"string\"!=typeof t)return n.call(document,t,o);const c=o?n.call(document,t,o):n.call(document,t);\"a\"===t.toLowerCase()&&e(c);return c}})()}function e(n){n&&n.addEventListener(\"click\",function(){const t=n.getAttribute(\"download\");if(!t||\"undefined\"==t||\"null\"==t)return;const e=n.href;if(e&&!(e.length>1048576))try{const n=JSON.stringify({secret:__SECRET__,action:104,url:e,name:t});window.via2?window.via2.postMessage(n):window.via.postMessage(__SECRET__,n)}catch(n){}})}function o(){const n=document.querySelectorAll(\"a[download]\");for(let t=0;t<n.length;t++)e(n[t])}function c(){if(t!==document.documentElement){t=document.documentElement;\"loading\"===document.readyState?document.addEventListener(\"DOMContentLoaded\",function(){o()}):o()}}})();";

        // Both occurrences become a quoted JS string literal.
        return template.replace("__SECRET__", JSONObject.quote(nonce));
    }

    // The placeholders (__X__, __Y__, ...) are left for the caller to fill in.
    public static String buildFreeSelectScript(Context context)
    {
        // The placeholders fill the parameters in order: point, viewport width and height, radius,
        // nonce, sender, token, action, bounds. The script cancels any earlier session and maps
        // the point into the visual viewport. An iframe hit returns the frame index with clipped
        // bounds, or false if an ancestor transform is not a positive scale. Otherwise it picks
        // the nearest text range within 6r across and 2r down inside a link, or 2r away elsewhere.
        // It then strips the link's href, forces user-select on the ancestors, and reports
        // selection changes until cancel, pagehide or an emptied selection restores the saved
        // styles.
        String template = "(function(e,t,n,i,r,o,a,l,d,c){var u=\"__viaFreeSelect\";window[u]&&window[u].cancel();c=c||{x:0,y:0,width:n,height:i,l:0,t:0,r:n,b:i};var s=window.visualViewport,f=(s?s.width:window.innerWidth)/c.width,m=(s?s.height:window.innerHeight)/c.height,h=s?s.offsetLeft:0,g=s?s.offsetTop:0,v=h+(e-c.x)*f,w=g+(t-c.y)*m,p=document.elementFromPoint(v,w);if(!p)return!1;if(\"IFRAME\"===p.tagName||\"FRAME\"===p.tagName){for(var y=p;y;y=y.parentElement){var E=window.getComputedStyle(y).transform;if(E&&\"none\"!==E){var _=E.slice(7,-1).split(\",\").map(Number);if(0!==E.indexOf(\"matrix(\")||0!==_[1]||0!==_[2]||_[0]<=0||_[3]<=0)return!1}}var b=p.getBoundingClientRect(),S=b.width/p.offsetWidth,x=b.height/p.offsetHeight,N=c.x+(b.left+p.clientLeft*S-h)/f,T=c.y+(b.top+p.clientTop*x-g)/m,C=p.clientWidth*S/f,R=p.clientHeight*x/m;if(!(C>0&&R>0&&e>=N&&e<N+C&&t>=T&&t<T+R))return!1;for(var A=0;A<window.length;A++)if(window[A]===p.contentWindow)return{frame:A,bounds:{x:N,y:T,width:C,height:R,l:Math.max(c.l,N),t:Math.max(c.t,T),r:Math.min(c.r,N+C),b:Math.min(c.b,T+R)}};return!1}var F=O(p),P=F&&F.hasAttribute(\"href\"),M=P?F.getAttribute(\"href\"):null,L=[],I=!1,W=!1,k=[\"user-select\",\"-webkit-user-select\",\"-webkit-touch-callout\"];function O(e){for(;e&&\"A\"!==e.tagName;)e=e.parentElement;return e}function H(e){for(var t=1===e.nodeType?e:e.parentElement;t;t=t.parentElement){var n=window.getComputedStyle(t);if(\"none\"===n.display||\"visible\"!==n.visibility||0===Number(n.opacity))return!1}return!0}function J(e){if(!document.documentElement.contains(e.startContainer)||!H(e.startContainer))return null;for(var t=e.getClientRects(),n=0;n<t.length;n++){var i=t[n],r=Math.max(h+(c.l-c.x)*f,i.left),o=Math.min(h+(c.r-c.x)*f,i.right),a=Math.max(g+(c.t-c.y)*m,i.top),l=Math.min(g+(c.b-c.y)*m,i.bottom);if(!(o<=r||l<=a)){var d=(r+o)/2,u=(a+l)/2,s=document.elementFromPoint(d,u),v=e.startContainer.parentElement;if(s&&(s===v||s.contains(v)))return{x:d,y:u}}}return null}function U(){if(!W){W=!0;document.removeEventListener(\"selectionchange\",B);window.removeEventListener(\"pagehide\",X);P&&F.setAttribute(\"href\",M);L.forEach(function(e){k.forEach(function(t,n){e.values[n]?e.node.style.setProperty(t,e.values[n],e.priorities[n]):e.node.style.removeProperty(t)});e.hadStyle||\"\"!==e.node.getAttribute(\"style\")||e.node.removeAttribute(\"style\")});window[u]===D&&delete window[u]}}function X(){U();try{window.getSelection().removeAllRanges()}catch(e){}}function B(){if(!W){var e=!!String(window.getSelection());if(e!==I){I=e;e||U();(function(e){try{var t=JSON.stringify({secret:o,action:d,from:a,token:l,selected:e});window.via2?window.via2.postMessage(t):window.via.postMessage(o,t)}catch(e){}})(e)}}}var D={token:l,cancel:X,check:function(){if(W)return{selected:!1,text:\"\"};var e=window.getSelection(),t=String(e);return t?{selected:!0,text:t}:{selected:!1,text:p.innerText||p.textContent||\"\"}}};try{var K=function(){var e=F||p;if(!F)for(;e.parentElement&&e.parentElement!==document.body&&e.parentElement!==document.documentElement&&(\"inline\"===(s=window.getComputedStyle(e).display)||\"contents\"===s);)e=e.parentElement;if(e===document.body||e===document.documentElement)return null;var t,n,i,o=null;function a(e){var t=Math.max(e.left-v,0,v-e.right)/f,n=Math.max(e.top-w,0,w-e.bottom)/m,i=t*t+n*n;return(F?t>6*r||n>2*r:i>r*r*4)?Infinity:i}function l(e){if(/\\S/.test(String(e)))for(var t=e.getClientRects(),n=0;n<t.length;n++){var i=t[n];if(!(i.width<=0||i.height<=0)){var r=a(i),l=w>=i.top&&w<=i.bottom;r<Infinity&&(!o||l&&!o.sameLine||l===o.sameLine&&r<o.distance)&&J(e)&&(o={range:e,distance:r,sameLine:l})}}}function d(e,t){var n=e.charCodeAt(t-1),i=e.charCodeAt(t);return n>=55296&&n<=56319&&i>=56320&&i<=57343}function c(e,t){if(!(t<0||t>=e.length)){d(e.data,t)&&t--;var n=t+1;d(e.data,n)&&n++;var i=document.createRange();i.setStart(e,t);i.setEnd(e,n);l(i)}}if(document.caretPositionFromPoint){if(t=document.caretPositionFromPoint(v,w)){n=t.offsetNode;i=t.offset}}else if(document.caretRangeFromPoint&&(t=document.caretRangeFromPoint(v,w))){n=t.startContainer;i=t.startOffset}if(n&&3===n.nodeType&&e.contains(n)&&O(n.parentElement)===F){for(var u=n.parentElement;!F&&u!==e;){var s;if(\"inline\"!==(s=window.getComputedStyle(u).display)&&\"contents\"!==s)break;u=u.parentElement}if(F||u===e){c(n,i);c(n,i-1)}if(o&&0===o.distance)return o.range}function h(e,t,n){if(!(t>=n)){var i=document.createRange();i.setStart(e,t);i.setEnd(e,n);for(var r=i.getClientRects(),o=!1,c=0;c<r.length;c++)if(r[c].width>0&&r[c].height>0&&a(r[c])<Infinity){o=!0;break}if(o){var u=t+n>>1;d(e.data,u)&&u++;if(u<=t||u>=n)l(i);else{h(e,t,u);h(e,u,n)}}}}var g=document.createTreeWalker(e,NodeFilter.SHOW_ELEMENT|NodeFilter.SHOW_TEXT,{acceptNode:function(e){if(1===e.nodeType){var t=window.getComputedStyle(e);return\"SCRIPT\"===e.tagName||\"STYLE\"===e.tagName||\"TEXTAREA\"===e.tagName||\"INPUT\"===e.tagName||\"A\"===e.tagName&&e!==F||\"none\"===t.display||\"visible\"!==t.visibility||0===Number(t.opacity)||!F&&\"inline\"!==t.display&&\"contents\"!==t.display?NodeFilter.FILTER_REJECT:NodeFilter.FILTER_SKIP}return/\\S/.test(e.data)?NodeFilter.FILTER_ACCEPT:NodeFilter.FILTER_REJECT}},!1);if(H(e))for(;n=g.nextNode();)h(n,0,n.length);return o?o.range:null}();window.getSelection().removeAllRanges();P&&F.removeAttribute(\"href\");for(var V=K?K.startContainer.parentElement:p;V;V=V.parentElement){var Y={node:V,hadStyle:V.hasAttribute(\"style\"),values:[],priorities:[]};k.forEach(function(e){Y.values.push(V.style.getPropertyValue(e));Y.priorities.push(V.style.getPropertyPriority(e))});L.push(Y);k.forEach(function(e){V.style.setProperty(e,\"-webkit-touch-callout\"===e?\"default\":\"text\",\"important\")})}window[u]=D;document.addEventListener(\"selectionchange\",B);window.addEventListener(\"pagehide\",X);var j=K?J(K):null;return j?{x:c.x+(j.x-h)/f,y:c.y+(j.y-g)/m}:{x:e,y:t}}catch(e){X();return!1}})(__X__,__Y__,__WW__,__WH__,__RADIUS__,__SECRET__,__FROM__,__TOKEN__,__ACTION__,__BOUNDS__);";

        // Returned unchanged. A falsy bounds value makes the script use the full width and height.
        // The script returns the chosen range's point in the caller's coordinates, the original
        // point when no range is found, or false on failure.
        return template;
    }

    /**
     * The scripts a loaded page gets, as the settings say: the clipboard guard (or the clipboard
     * polyfill), the custom font, the viewport width and cleanup, and the download-link
     * interceptor that posts to the page bridge.
     */
    public static List<String> buildPageScripts(Context context, AppPrefs prefs, String secret)
    {
        List<String> scripts = new ArrayList<>();
        int clipboardMode = prefs.getClipboardMode();
        // Exactly one clipboard script comes first: mode 1 gives clipboardScript, mode 2 gives
        // confirmClipboardScript, and any other value gives clipboardPatchScript.
        scripts.add(clipboardMode == 1 ? ClipboardScripts.clipboardScript(context)
                : clipboardMode == 2 ? ClipboardScripts.confirmClipboardScript(context)
                : ClipboardScripts.clipboardPatchScript(context));
        String font = prefs.getCustomFontUrl();
        // The font script is added only for a non-empty URL, and the viewport script only for a
        // width above 0.
        if (!font.isEmpty())
            scripts.add(CustomFontScripts.customFontScript(context, font));
        if (prefs.getViewportWidth() > 0)
            scripts.add(ViewportScripts.viewportScript(context, prefs.getViewportWidth()));
        if (prefs.isForceZoom())
            scripts.add(ViewportScripts.viewportCleanupScript(context));
        // The download script is always last and carries the secret as its nonce. Example: mode 2,
        // no font, width 0 and force zoom give confirmClipboardScript, viewportCleanupScript, then
        // the download script.
        scripts.add(buildDownloadScript(context, secret));
        return scripts;
    }
}

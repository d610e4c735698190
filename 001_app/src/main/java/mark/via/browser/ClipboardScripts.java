/*
 * Builds JavaScript source strings that a WebView evaluates to control how pages write to the
 * clipboard. Two of the scripts, clipboardScript and confirmClipboardScript, cancel page copy
 * events and wrap navigator.clipboard writeText and write so that page-initiated writes are
 * refused with a NotAllowedError unless they are permitted. Both mark the window with a
 * "via-fake-clipboard" hook, so evaluating either script again only calls that hook to re-attach
 * listeners to the current document. The third script only supplies a clipboard object when
 * navigator has none, and only confirmClipboardScript reads the Context.
 */
package mark.via.browser;

import android.content.Context;

import app.resources.ResourceIds;

import org.json.JSONObject;

public abstract class ClipboardScripts {

    /**
     * Copy events and clipboard writes are allowed only right after a contextmenu event. That
     * event sets the flag i, a later mousedown clears it, and each allowed copy or write consumes
     * it, so a copy with no menu before it is cancelled in the capture phase. The wrapped write
     * joins the text/plain parts of all items with newlines and sends them through the original
     * writeText. When writeText is missing, it falls back to a hidden textarea and
     * execCommand("copy"). When no text is found, it passes the items to the original write, or
     * rejects if that is missing. Frames are patched too unless window.via2 is set, and any thrown
     * error is swallowed.
     */
    public static String clipboardScript(Context context) {
        return """
                (function(){const e="via-fake-clipboard";if(window[e])window[e]();else try{let i=!1;function t(e){if(i)i=!1;else{e.preventDefault();e.stopImmediatePropagation()}}function n(n){if(n&&n[e]!==n.documentElement){n[e]=n.documentElement;i=!1;n.addEventListener("copy",t,{passive:!1,capture:!0});n.addEventListener("contextmenu",function(){i=!0},{passive:!0});n.addEventListener("mousedown",function(){i=!1},{passive:!0})}}function o(){if("function"==typeof DOMException)return new DOMException("NotAllowedError","NotAllowedError");const e=new Error("NotAllowedError");e.name="NotAllowedError";return e}function r(e){if(!e||!e.navigator)return;const t=e.navigator,n=t.clipboard,r=n&&"function"==typeof n.writeText?n.writeText.bind(n):null,c=n&&"function"==typeof n.write?n.write.bind(n):null;function u(t){return r?r(t):function(e,t){return new Promise(function(n,o){try{const o=e.document,r=o.createElement("textarea");r.value=String(t);r.style.position="fixed";r.style.left="-9999px";r.style.top="-9999px";o.body.appendChild(r);r.focus();r.select();const i=o.execCommand&&o.execCommand("copy");o.body.removeChild(r);if(!i)throw new Error("execCommand copy failed");n()}catch(e){o(e)}})}(e,t)}function f(e){if(!i)return Promise.reject(o());i=!1;return u(e)}function l(e){if(!i)return Promise.reject(o());i=!1;return function(e){if(!e||!e.length)return Promise.resolve("");const t=[];for(let n=0;n<e.length;n++){const o=e[n];if(!o||!o.types||!o.getType)continue;if(-1===o.types.indexOf("text/plain"))continue;const r=o.getType("text/plain").then(function(e){return e?"function"==typeof e.text?e.text():new Promise(function(t,n){const o=new FileReader;o.onload=function(){t(String(o.result||""))};o.onerror=n;o.readAsText(e)}):""}).catch(function(){return""});t.push(r)}return t.length?Promise.all(t).then(function(e){return e.filter(Boolean).join("\\n")}):Promise.resolve("")}(e).then(function(t){return t?u(t):c?c(e):Promise.reject(o())})}if(n){n.writeText!==f&&(n.writeText=f);n.write!==l&&(n.write=l);return}const a={writeText:f,write:l};try{Object.defineProperty(t,"clipboard",{value:a,configurable:!0})}catch(e){t.clipboard=a}}window[e]=function(){n(document)};n(document);r(window);if(window.via2)return;const c=document.getElementsByTagName("iframe");for(let u=0,f=c.length;u<f;u++){const l=c[u];if(!l)continue;const a=l.contentDocument,s=l.contentWindow;a&&n(a);s&&r(s)}}catch(d){}})();""";
    }

    /**
     * The state f is 0 when idle, 1 while a confirm dialog is open and 2 after a contextmenu. A
     * copy or write in state 2 passes once, one in state 1 is refused, and in state 0 it asks
     * confirm() with the localized message, where %DOMAIN% is replaced by the page hostname.
     * JSONObject.quote makes that message a quoted JS string literal before it is spliced into the
     * source. The write fallbacks and frame patching are the same as in clipboardScript.
     */
    public static String confirmClipboardScript(Context context) {
        return """
                (function(){const e="via-fake-clipboard";if(window[e])window[e]();else try{let f=0;function t(e){const t=e.location||window.location||{},n=t.hostname||t.origin||"";return %CONFIRM_MESSAGE%.replace("%DOMAIN%",n)}function n(e){e.preventDefault();e.stopImmediatePropagation()}function o(e){if(2===f){f=0;return}if(1===f){n(e);return}f=1;const o=t(window);confirm(o)||n(e);f=0}function r(t){if(t&&t[e]!==t.documentElement){t[e]=t.documentElement;f=0;t.addEventListener("copy",o,{passive:!1,capture:!0});t.addEventListener("contextmenu",function(){f=2},{passive:!0});t.addEventListener("mousedown",function(){f=0},{passive:!0})}}function i(){if("function"==typeof DOMException)return new DOMException("NotAllowedError","NotAllowedError");const e=new Error("NotAllowedError");e.name="NotAllowedError";return e}function c(e){if(2===f){f=0;return!0}if(1===f)return!1;f=1;const n=t(e),o=e.confirm(n);f=0;return o}function u(e){if(!e||!e.navigator)return;const t=e.navigator,n=t.clipboard,o=n&&"function"==typeof n.writeText?n.writeText.bind(n):null,r=n&&"function"==typeof n.write?n.write.bind(n):null;function u(t){return o?o(t):function(e,t){return new Promise(function(n,o){try{const o=e.document,r=o.createElement("textarea");r.value=String(t);r.style.position="fixed";r.style.left="-9999px";r.style.top="-9999px";o.body.appendChild(r);r.focus();r.select();const i=o.execCommand&&o.execCommand("copy");o.body.removeChild(r);if(!i)throw new Error("execCommand copy failed");n()}catch(e){o(e)}})}(e,t)}function f(t){return c(e)?u(t):Promise.reject(i())}function l(t){return c(e)?function(e){if(!e||!e.length)return Promise.resolve("");const t=[];for(let n=0;n<e.length;n++){const o=e[n];if(!o||!o.types||!o.getType)continue;if(-1===o.types.indexOf("text/plain"))continue;const r=o.getType("text/plain").then(function(e){return e?"function"==typeof e.text?e.text():new Promise(function(t,n){const o=new FileReader;o.onload=function(){t(String(o.result||""))};o.onerror=n;o.readAsText(e)}):""}).catch(function(){return""});t.push(r)}return t.length?Promise.all(t).then(function(e){return e.filter(Boolean).join("\\n")}):Promise.resolve("")}(t).then(function(e){return e?u(e):r?r(t):Promise.reject(i())}):Promise.reject(i())}if(n){n.writeText!==f&&(n.writeText=f);n.write!==l&&(n.write=l);return}const a={writeText:f,write:l};try{Object.defineProperty(t,"clipboard",{value:a,configurable:!0})}catch(e){t.clipboard=a}}window[e]=function(){r(document)};r(document);u(window);if(window.via2)return;const l=document.getElementsByTagName("iframe");for(let a=0,s=l.length;a<s;a++){const d=l[a];if(!d)continue;const w=d.contentDocument,m=d.contentWindow;w&&r(w);m&&u(m)}}catch(p){}})();"""
                .replace("%CONFIRM_MESSAGE%", JSONObject.quote(context.getString(ResourceIds.clipboard_copy_confirm)));
    }

    /**
     * Does nothing if navigator.clipboard already exists or the __via_clipboard_patch__ marker is
     * set. Otherwise writeText copies through a hidden textarea and execCommand, and it rejects
     * when the document lacks focus or the command returns false. write accepts one item or an
     * array and joins every text/plain part with newlines.
     */
    public static String clipboardPatchScript(Context context) {
        return "(function(){if(navigator&&\"clipboard\"in navigator&&navigator.clipboard)return;const t=\"__via_clipboard_patch__\";if(window[t])return;window[t]=!0;const e=t=>new Promise((e,n)=>{try{if(!document.hasFocus())return n(new Error(\"Document not focused\"));const o=document.createElement(\"textarea\");o.value=t;Object.assign(o.style,{position:\"fixed\",top:0,left:0,width:\"1px\",height:\"1px\",opacity:0});document.body.appendChild(o);o.select();const i=document.execCommand(\"copy\");document.body.removeChild(o);i?e():n(new Error(\"execCommand failed\"))}catch(t){n(t)}}),n={writeText:t=>e(t),write(t){const n=Array.isArray(t)?t:[t];return Promise.all(n.flatMap(t=>(t.types||[]).includes(\"text/plain\")?[t.getType(\"text/plain\").then(t=>t.text())]:[])).then(t=>e(t.join(\"\\n\")))}};navigator.clipboard=Object.assign(navigator.clipboard||{},n)})();";
    }
}

package unnamed;

import org.json.JSONObject;

/**
 * Page scripts of the element marker. The install script lets the user tap an element while
 * marking is on; it outlines the element and posts its CSS selector with the session through the
 * page bridge (action 112). The others pause it and hide the chosen elements.
 */
public final class MarkerScripts {
    public static final MarkerScripts INSTANCE = new MarkerScripts();
    public static final int ACTION = 112;

    private MarkerScripts() {
    }

    public String installScript(String secret) {
        return "(function(){if(window.__setMarkerEnabled)return;var on=false,paused=false,session=0,el=null,old='';"
                + "function mark(e){if(el)el.style.outline=old;el=e;if(e){old=e.style.outline;e.style.outline='2px solid red';}}"
                + "function sel(e){var p=[];for(;e&&e.nodeType===1&&e!==document.body;e=e.parentElement){var s=e.tagName.toLowerCase();"
                + "if(e.id){p.unshift(s+'#'+CSS.escape(e.id));break;}var c=e.parentElement?[].filter.call(e.parentElement.children,function(x){return x.tagName===e.tagName;}):[];"
                + "if(c.length>1)s+=':nth-of-type('+(c.indexOf(e)+1)+')';p.unshift(s);}return p.join('>');}"
                + "function post(){if(el)window.via.postMessage(" + JSONObject.quote(secret) + ",JSON.stringify({action:" + ACTION + ",session:session,filter:sel(el)}));}"
                + "document.addEventListener('click',function(e){if(!on||paused)return;e.preventDefault();e.stopPropagation();mark(e.target);post();},true);"
                + "window.__setMarkerEnabled=function(b,s){on=b;if(s!==undefined)session=s;if(!b)mark(null);};"
                + "window.__setMarkerPaused=function(b){paused=b;};window.__clearMarker=function(){mark(null);};"
                + "window.__markParent=function(){if(el&&el.parentElement&&el.parentElement!==document.body){mark(el.parentElement);post();}};"
                + "window.__markChild=function(){if(el&&el.firstElementChild){mark(el.firstElementChild);post();}};})();";
    }

    public String pausedScript(boolean paused) {
        return "window.__setMarkerPaused(" + paused + ");";
    }

    /**
     * Hides the elements the selector matches.
     */
    public String filterScript(String filter) {
        return "(function(){var s=document.createElement('style');s.textContent=" + JSONObject.quote(filter + "{display:none!important}")
                + ";(document.head||document.documentElement).appendChild(s);})();";
    }
}

/*
 * Builds a self-invoking JavaScript snippet that reports page-load stages back to the host. Its
 * helper e posts a JSON message with action 101, the stage number and the view expression, keyed
 * by secret. It sends through webkit.messageHandlers when window.webkit exists, otherwise through
 * window.via.postMessage.
 */
package app.url

object BridgeScriptBuilder {
    /**
     * secret is placed inside a quoted JS string, while view is pasted in as raw script after
     * "from:", so view has to be a valid JS expression.
     */
    fun buildBridgeScript(secret: String, view: String): String {
        return "(function(){\"use strict\";" +
            "function e(e){var t=\"" + secret + "\",n=JSON.stringify({action:101,runAt:e,from:" + view + "});" +
            "window&&window.webkit?" +
            "webkit.messageHandlers.viaAndroidBridgeMessageHandler.postMessage({key:t,msg:n}):" +
            "window&&window.via&&window.via.postMessage(t,n)}" +
            // run at READY (document.head)
            "try{(function(){function t(){if(document.head){e(1);return!0}return!1}" +
            "if(!t()){const e=new MutationObserver((e,n)=>{t()&&n.disconnect()}),n=document.documentElement||document;" +
            "e.observe(n,{childList:!0,subtree:!0})}})()}catch(e){}" +
            // run at DOM (document.readyState)
            "try{\"loading\"===document.readyState?document.addEventListener(\"DOMContentLoaded\",function(){e(2)}):e(2)}catch(e){}" +
            // run at LOAD (window load)
            "try{\"complete\"!==document.readyState?window.addEventListener(\"load\",function(){e(4)}):e(4)}catch(e){}" +
            "})();"
    }
}

/*
 * Builds two JavaScript programs as strings for a browser page. The watcher tracks focus on login
 * fields and reports form activity to the host. The filler writes a stored username and password
 * into a login form. The watcher records the focused field, its container and a generation counter
 * in window.__VIA_AUTO_FILL. The filler reads that object when given a nonzero generation, so such
 * a fill depends on the watcher having run in the same page. Both templates are finished by plain
 * text substitution of a placeholder token.
 */
package mark.via.browser;

import android.content.Context;

import org.json.JSONObject;

/**
 * Holds only static templates and builders; being abstract, it cannot be instantiated directly.
 */
public abstract class AutoFillScripts {

    /**
     * Returns a self-running script that evaluates to 1 after writing both credentials into the
     * chosen container, or 0 when none is found. With a generation of 0 it starts from the focused
     * element or, if there is none or it is the body, from the first password input. A nonzero
     * generation must equal the watcher's current generation, and the recorded element must still
     * be in the document and inside its recorded form.
     */
    public static String buildFillScript(Context context, String username, String password,
                                         long generation) {
        String dataString = ("[" + JSONObject.quote(username) + "," + JSONObject.quote(password) + ","
                + generation + "]").replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
        // The template ends in (__DATA__), so the array becomes the outer function's argument. The
        // container is the start element's nearest form; without one it checks up to six nested
        // divs from the nearest outward for one holding both inputs, else keeps the nearest div.
        // Only inputs not hidden by inline display none, hidden or aria-hidden true count. The
        // username is the first text, email or number input whose placeholder holds a keyword,
        // else the first such input. Each value goes through the prototype's value setter, then
        // bubbling input and change events fire so page listeners see it.
        return FILL_SCRIPT.replace("__DATA__", dataString);
    }

    // 参数依次为用户名、密码、表单代数；代数不为 0 时只填充当前记录的表单
    private static final String FILL_SCRIPT =
            "(function(e){" +
                "function t(e){return!(e.style&&\"none\"==e.style.display||e.hasAttribute(\"hidden\")||" +
                    "e.hasAttribute(\"aria-hidden\")&&\"true\"==e.getAttribute(\"aria-hidden\"))}" +
                "function n(e){" +
                    "for(var n=e.getElementsByTagName(\"input\"),r=null,a=null,f=null,u=[\"user\",\"name\",\"username\"," +
                        "\"\\u8d26\\u53f7\",\"\\u7528\\u6237\\u540d\",\"\\u90ae\\u7bb1\",\"\\u624b\\u673a\\u53f7\\u7801\"," +
                        "\"\\u624b\\u673a\\u53f7\",\"email\",\"login\"],i=0;i<n.length;i++){" +
                        "var l=n[i];" +
                        "if(t(l)){" +
                            "if(r||\"text\"!==l.type&&\"email\"!==l.type&&\"number\"!==l.type){" +
                                "a||\"password\"!==l.type||(a=l)" +
                            "}else{" +
                                "for(var o=(l.placeholder||\"\").toLowerCase(),s=0;s<u.length;s++){" +
                                    "if(-1!==o.indexOf(u[s])){r=l;break}" +
                                "}" +
                                "f||(f=l)" +
                            "}" +
                            "if(r&&a)break" +
                        "}" +
                    "}" +
                    "return{usernameInput:r||f,passwordInput:a}" +
                "}" +
                "function r(e,t){" +
                    "if(e&&\"string\"==typeof t){" +
                        "var n=Object.getPrototypeOf(e),r=n&&Object.getOwnPropertyDescriptor(n,\"value\")," +
                            "a=r&&r.set;" +
                        "a?a.call(e,t):e.value=t;" +
                        "var u=new Event(\"input\",{bubbles:!0});" +
                        "e.dispatchEvent(u);" +
                        "var i=new Event(\"change\",{bubbles:!0});" +
                        "e.dispatchEvent(i)" +
                    "}" +
                "}" +
                "return function(t,a){" +
                    "var u=function(){" +
                        "var t=window.__VIA_AUTO_FILL,r=document.activeElement;" +
                        "if(e[2]){" +
                            "if(!t||t.generation!==e[2]||!t.element||" +
                                "!document.documentElement.contains(t.element)||" +
                                "t.form&&!t.form.contains(t.element))return null;" +
                            "r=t.element" +
                        "}" +
                        "if(!r||\"BODY\"===r.tagName){" +
                            "var a=document.getElementsByTagName(\"input\");" +
                            "if(0===a.length)return null;" +
                            "for(var u=0;u<a.length;u++){" +
                                "if(\"password\"===a[u].type){r=a[u];break}" +
                            "}" +
                            "if(!r)return null" +
                        "}" +
                        "var i=r.closest(\"form\");" +
                        "if(i)return i;" +
                        "var l=r.closest(\"div\");" +
                        "if(l){" +
                            "for(var o=6,s=l;s&&o>0;){" +
                                "if((a=n(s)).usernameInput&&a.passwordInput)return s;" +
                                "s=s.parentElement.closest(\"div\");" +
                                "o--" +
                            "}" +
                            "return l" +
                        "}" +
                        "return null" +
                    "}();" +
                    "if(!u)return 0;" +
                    "var i=n(u);" +
                    "r(i.usernameInput,t);" +
                    "r(i.passwordInput,a);" +
                    "return 1" +
                "}(e[0],e[1])" +
            "})(__DATA__);";

    /**
     * Returns the watcher script with the secret placed inside double-quoted JavaScript strings
     * without any escaping, so the secret must contain no double quote, backslash or line break
     * for the script to parse. Every message the page sends carries it, either as a secret field
     * of the JSON passed to window.via2 or as the first argument to window.via. Each message also
     * gets a form field holding the current generation.
     */
    public static String buildFormWatcherScript(Context context, String secret) {
        // String.replace swaps every occurrence literally, so both tokens in the template receive
        // the same value.
        return WATCHER_SCRIPT.replace("__SECRET__", secret);
    }

    /**
     * Installs its listeners once per window, with window.__VIA_AUTO_FILL as guard and state.
     * Focusing an input finds a password field (itself, or the nearest visible one by centre
     * within 260 px across and 320 px vertically), then a container: a form among the input and
     * its five nearest ancestors, else the nearest of those six containing the field. A new
     * container bumps generation, so a fill built for 1 returns 0 after a move to another form.
     * Focus changes post action 109 after a 50 ms debounce. Submits and login-like clicks post
     * action 110 with captured values, at most once per 500 ms, then clear the recorded element
     * and form.
     */
    private static final String WATCHER_SCRIPT =
            "(function(){" +
                // --- 1. 状态变量与常量定义 ---
                "var t,e={element:null,form:null,generation:0},n=0," +
                // 匹配按钮 class 与 id 的关键词
                "r=[\"login\",\"log-in\",\"log_in\",\"signin\",\"sign-in\",\"sign_in\",\"signup\",\"sign-up\",\"sign_up\"]," +
                    // 匹配按钮文本
                    "i=[\"login\",\"signin\",\"signup\",\"\\u767b\\u5f55\",\"\\u767b\\u9646\",\"\\u6ce8\\u518c\",\"\\u767b\\u5165\"];" +

                // --- 2. 通信与辅助函数 ---
                "function u(t){" +
                    "t.form=e.generation;" +
                    "if(window.via2){" +
                        "t.secret=\"__SECRET__\";" +
                        "window.via2.postMessage(JSON.stringify(t))" +
                    "}else{" +
                        "window.via.postMessage(\"__SECRET__\",JSON.stringify(t))" +
                    "}" +
                "}" +
                "function o(){" +
                    "e.element=null;e.form=null;clearTimeout(t);" +
                    "u({action:109,show:0,retired:!0})" +
                "}" +
                "function a(e){" +
                    "clearTimeout(t);" +
                    "t=setTimeout(function(){" +
                        "try{u({action:109,show:e?1:0})}catch(t){}" +
                    "},50)" +
                "}" +

                // --- 3. 核心数据处理函数 ---
                "function l(){return Date.now()-n<500}" +

                "function f(t){" +
                    "if(t&&!l()){" +
                        "n=Date.now();" +
                        "try{" +
                            "var e=function(t){" +
                                "var e=s(t),n=g(t,e);" +
                                "if(!n)return{username:\"\",password:\"\"};" +
                                "for(var r=n.getElementsByTagName(\"input\")," +
                                    "i=\"\",u=\"\",h=\"\",o=[\"user\",\"name\",\"username\",\"\\u8d26\\u53f7\",\"\\u7528\\u6237\\u540d\"," +
                                        "\"\\u90ae\\u7bb1\",\"\\u624b\\u673a\\u53f7\\u7801\",\"\\u624b\\u673a\\u53f7\",\"email\",\"login\"]," +
                                    "a=0;a<r.length;a++){" +
                                    "var l=r[a];" +
                                    "if(i||\"text\"!==l.type&&\"email\"!==l.type&&\"number\"!==l.type&&\"tel\"!==l.type){" +
                                        "u||l!==e||(u=l.value)" +
                                    "}else{" +
                                        "for(var f=(l.placeholder||\"\").toLowerCase(),c=0;c<o.length;c++){" +
                                            "if(-1!==f.indexOf(o[c])){i=l.value;break}" +
                                        "}" +
                                        "h||(h=l.value)" +
                                    "}" +
                                    "if(i&&u)break" +
                                "}" +
                                "return{username:i||h,password:u}" +
                            "}(t);" +
                            "u({action:110,user:e.username,pass:e.password,url:window.location.href});" +
                            "o()" +
                        "}catch(t){}" +
                    "}" +
                "}" +

                "function s(t){" +
                    "if(!t)return null;" +
                    "if(\"INPUT\"===t.tagName&&\"password\"===t.type)return t;" +
                    "if(\"function\"!=typeof t.getBoundingClientRect)return null;" +
                    "var e=t.getBoundingClientRect();" +
                    "if(e.width<=0||e.height<=0)return null;" +
                    "for(var n=document.getElementsByTagName(\"input\"),r=null,i=Number.MAX_VALUE,u=0;u<n.length;u++){" +
                        "var o=n[u];" +
                        "if(\"password\"===o.type){" +
                            "var a=o.getBoundingClientRect();" +
                            "if(!(a.width<=0||a.height<=0)){" +
                                "var l=Math.abs((e.left+e.right)/2-(a.left+a.right)/2)," +
                                    "f=Math.abs((e.top+e.bottom)/2-(a.top+a.bottom)/2);" +
                                "if(!(l>260||f>320)){" +
                                    "var s=l+f;if(s<i){i=s;r=o}" +
                                "}" +
                            "}" +
                        "}" +
                    "}" +
                    "return r" +
                "}" +

                "function g(t,e){" +
                    "if(!t||!e)return null;" +
                    "var n=function(t,e,n){" +
                        "e=e.toUpperCase();" +
                        "for(var r=0;r<=n&&t;r++,t=t.parentElement)if(t.tagName===e)return t;" +
                        "return null" +
                    "}(t,\"form\",5);" +
                    "if(n&&n.contains(e))return n;" +
                    "for(var r=0;r<6&&t;r++,t=t.parentElement){" +
                        "if(t.contains(e))return t" +
                    "}" +
                    "return null" +
                "}" +

                "function c(t){return null!==g(t,s(t))}" +

                // --- 4. 逻辑调度函数 ---
                "function m(t){return t&&\"INPUT\"===t.tagName?g(t,s(t)):null}" +

                "function d(t){return t?t.toLowerCase():null}" +

                "function p(t,e){" +
                    "if(!t||!e)return!1;" +
                    "for(var n=0;n<e.length;n++){" +
                        "var r=e[n];if(-1!==t.indexOf(r))return!0" +
                    "}" +
                    "return!1" +
                "}" +

                "function v(t){" +
                    "var n=m(t);" +
                    "if(n){" +
                        "e.form!==n&&e.generation++;" +
                        "e.element=t;e.form=n;a(!0)" +
                    "}" +
                "}" +

                // --- 5. 事件监听器绑定 ---
                "if(!window.__VIA_AUTO_FILL){" +
                    "window.__VIA_AUTO_FILL=e;" +
                    "(function(){" +
                        // 聚焦事件
                        "document.addEventListener(\"focusin\",function(t){v(t.target)});" +
                        // 失焦事件
                        "document.addEventListener(\"focusout\",function(t){m(t.target)&&a(!1)});" +
                        // 表单提交事件
                        "document.addEventListener(\"submit\",function(t){l()||c(t.target)&&f(t.target)},!0);" +

                        // 点击登录按钮检测
                        "document.addEventListener(\"click\",function(t){" +
                            "if(!l()){" +
                                "var e=function(t){" +
                                    "for(var e=0;e<5&&t;e++,t=t.parentElement){" +
                                        "var n=t.tagName;" +
                                        "if(\"BUTTON\"===n||\"INPUT\"===n&&(\"button\"===t.getAttribute(\"type\")||\"submit\"===t.getAttribute(\"type\"))||\"DIV\"==n&&\"button\"===t.getAttribute(\"role\")||\"A\"===n&&!t.getAttribute(\"href\")){" +
                                            "if(\"submit\"===d(t.getAttribute(\"type\"))||p(d(t.className),r)||p(d(t.id),r)||p(d((t.innerText||t.value||\"\").replace(/\\s/g,\"\")),i))return c(t)?t:null" +
                                        "}" +
                                    "}" +
                                    "return null" +
                                "}(t.target);" +
                                "e&&f(e)" +
                            "}" +
                        "},!0);" +

                        // 页面隐藏事件
                        "window.addEventListener(\"pagehide\",o);" +

                        // 初始执行聚焦逻辑
                        "v(document.activeElement)" +
                    "})()" +
                "}" +
            "})();";
}

/*
 * Runs SCRIPT in the page and hands its JSON result to the Callback, unless cancel was called
 * before the result arrived. With useTabScript and a top frame, the script goes through
 * TabInfo.evaluateScript, and a script error arrives as null. Otherwise it goes through
 * WebView.evaluateJavascript.
 */
package mark.via.browser;

import android.webkit.WebView;

import unnamed.ScriptCallback;

/**
 * Takes the text of the page for read aloud: the page answers a JSON array of the texts of its
 * readable blocks (paragraphs, headings, list items...) in reading order.
 */
final class ReadAloudRequest {
    /**
     * Elements come in document order, so an ancestor is taken before its descendants, which are
     * then skipped. A blockquote holding two p elements gives one text. With no matching blocks,
     * the root's text is split on line breaks.
     */
    static final String SCRIPT = "(function(){var root=document.querySelector('article')||document.querySelector('main')"
            + "||document.body;if(!root)return[];var out=[],seen=[];"
            + "root.querySelectorAll('h1,h2,h3,h4,h5,h6,p,li,blockquote,pre,td,figcaption').forEach(function(e){"
            + "for(var i=0;i<seen.length;i++)if(seen[i].contains(e))return;"
            + "var t=(e.innerText||e.textContent||'').trim();if(t){out.push(t);seen.push(e);}});"
            + "if(!out.length){var t=(root.innerText||root.textContent||'').trim();if(t)out=t.split(/\\n+/);}"
            + "return out;})()";

    interface Callback {
        void onResult(String json);
    }

    final WebView webView;
    final boolean useTabScript;
    private boolean cancelled;

    ReadAloudRequest(WebView webView, boolean useTabScript) {
        this.webView = webView;
        this.useTabScript = useTabScript;
    }

    void start(Callback callback) {
        // An empty frame list, when the WebView has no URL, falls back to evaluateJavascript
        // below.
        if (useTabScript && !TabUtils.from(webView).getFrames().isEmpty()) {
            TabUtils.from(webView).getFrames().get(0).evaluateScript(SCRIPT, new ScriptCallback() {
                @Override
                public void onResult(Object result) {
                    deliver(callback, result == null ? null : result.toString());
                }

                @Override
                public void onError(Throwable error) {
                    deliver(callback, null);
                }
            });
            return;
        }
        webView.evaluateJavascript(SCRIPT, result -> deliver(callback, result));
    }

    private void deliver(Callback callback, String json) {
        // A result that comes after cancel is dropped, so a stopped request never reaches its
        // callback.
        if (!cancelled) {
            callback.onResult(json);
        }
    }

    void cancel() {
        cancelled = true;
    }
}

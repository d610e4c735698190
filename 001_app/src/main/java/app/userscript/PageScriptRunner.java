package app.userscript;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.valmeno.support.utils.FragmentUtils;

import java.util.UUID;

import app.script.LocalScriptStore;
import app.url.BridgeScriptBuilder;
import app.userscript2.ScriptManagerFragment;
import app.webview.client.UserScriptHandler;

import repository.AppRepository;

/**
 * Runs user scripts on the pages of a browser screen: an allowed page gets the run-at bridge and
 * every enabled script whose rules match its URL, each started at its run-at time (1 at once,
 * 2 on DOMContentLoaded, 4 on load), once per document. A .user.js link opens the install step.
 */
public class PageScriptRunner implements UserScriptHandler.UserScriptListener {
    private final Fragment fragment;
    private final String secret = UUID.randomUUID().toString();

    public PageScriptRunner(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAllowedPage(WebView view) {
        String url = view.getUrl();
        LocalScriptStore store = AppRepository.getInstance().getScriptStore();
        StringBuilder js = new StringBuilder("(function(){if(window.__viaUserScripts)return;window.__viaUserScripts=1;");
        js.append(BridgeScriptBuilder.INSTANCE.buildBridgeScript(secret, "0"));
        for (Object row : store.getAllScripts()) {
            ScriptPattern pattern = ScriptPattern.fromContent((ScriptContent) row);
            if (!pattern.isEnabled() || !pattern.matchesUrl(url)) {
                continue;
            }
            StringBuilder run = new StringBuilder("function(){try{");
            for (String require : pattern.getRequires() == null ? new String[0] : pattern.getRequires()) {
                String text = store.getResourceText(require);
                run.append(text == null ? "" : text).append("\n;");
            }
            run.append(pattern.getContent()).append("\n}catch(e){console.error(e)}}");
            js.append("(function(f){");
            js.append(pattern.getType() == 1 ? "f()"
                    : pattern.getType() == 2 ? "\"loading\"===document.readyState?document.addEventListener(\"DOMContentLoaded\",f):f()"
                    : "\"complete\"!==document.readyState?window.addEventListener(\"load\",f):f()");
            js.append("})(").append(run).append(");");
        }
        view.evaluateJavascript(js.append("})();").toString(), null);
    }

    @Override
    public void onNotUserScript(WebView view) {
    }

    @Override
    public void onUserScriptFound(String url) {
        if (fragment.isAdded()) {
            FragmentUtils.open(fragment, ScriptManagerFragment.class, ScriptManagerFragment.newInstallArguments(url));
        }
    }
}

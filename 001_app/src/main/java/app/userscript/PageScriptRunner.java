package app.userscript;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.valmeno.support.utils.FragmentUtils;

import app.script.LocalScriptStore;
import app.url.BridgeScriptBuilder;
import app.userscript2.ScriptManagerFragment;
import app.webview.client.UserScriptHandler;

import mark.via.browser.PageBridge;
import mark.via.browser.TabUtils;

import repository.AppRepository;

/**
 * Runs user scripts on the pages of a browser screen. An allowed page gets the run-at bridge
 * (once per document); the bridge posts action 101 with runAt 1 (head), 2 (DOMContentLoaded) and
 * 4 (load), and each time the enabled scripts of that run-at whose rules match the page's URL
 * run there. A .user.js link opens the install step of the script manager.
 */
public class PageScriptRunner implements UserScriptHandler.UserScriptListener {
    public static final int ACTION_RUN_AT = 101;

    private final Fragment fragment;
    private final PageBridge bridge;

    public PageScriptRunner(Fragment fragment, PageBridge bridge) {
        this.fragment = fragment;
        this.bridge = bridge;
        bridge.register(ACTION_RUN_AT, (data, frame) -> runScripts(frame, data.optInt("runAt")));
    }

    @Override
    public void onAllowedPage(WebView view) {
        view.evaluateJavascript("if(!window.__viaUserScripts){window.__viaUserScripts=1;"
                + BridgeScriptBuilder.INSTANCE.buildBridgeScript(bridge.getSecret(), "0") + "}", null);
    }

    public void runScripts(TabUtils.TabInfo frame, int runAt) {
        String url = frame.url.toString();
        if (!UserScriptMatcher.matches(fragment.getContext(), url)) {
            return;
        }
        LocalScriptStore store = AppRepository.getInstance().getScriptStore();
        StringBuilder js = new StringBuilder();
        for (Object row : store.getAllScripts()) {
            ScriptPattern pattern = ScriptPattern.fromContent((ScriptContent) row);
            if (!pattern.isEnabled() || pattern.getType() != runAt || !pattern.matchesUrl(url)) {
                continue;
            }
            js.append("(function(){try{");
            for (String require : pattern.getRequires() == null ? new String[0] : pattern.getRequires()) {
                String text = store.getResourceText(require);
                js.append(text == null ? "" : text).append("\n;");
            }
            js.append(pattern.getContent()).append("\n}catch(e){console.error(e)}})();");
        }
        if (js.length() > 0) {
            frame.evaluateScript(js.toString(), null);
        }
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

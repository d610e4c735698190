package mark.via.browser;

import android.webkit.WebView;

import app.url.ScriptHost;
import app.url.TranslateLinkBuilder;
import app.url.WebViewScriptHost;
import app.util.LocaleUtils;

import kotlin.Unit;

import repository.AppRepository;

/**
 * The built-in translator (filter settings turn on script -101): each page gets the translator
 * panel with its strings in the app language, and the languages to pick from, the app's first.
 * The panel's Translate (action 108) opens the page's translate link, for the picked language and
 * provider, in a new tab.
 */
final class PageTranslator {
    static final int ACTION_TRANSLATE = 108;
    static final int SCRIPT_ID = -101;

    private final BrowserFragment fragment;

    PageTranslator(BrowserFragment fragment, PageBridge bridge) {
        this.fragment = fragment;
        bridge.register(ACTION_TRANSLATE, (data, frame) -> translate(frame.url.toString()));
    }

    void onPageFinished(WebView view, String secret) {
        if (!AppRepository.getInstance().getScriptStore().getFlag(SCRIPT_ID)) {
            return;
        }
        ScriptHost host = new WebViewScriptHost(view);
        host.evaluate(ScriptConfigFactory.createTranslatorScript(view.getContext()).getScriptContent().getContent(), null);
        String language = AppRepository.prefs().getLanguage();
        String current = language.isEmpty() ? LocaleUtils.getLocaleTag() : language;
        // The page's message key is the bridge's secret.
        TranslateLinkBuilder.INSTANCE.showLanguageList(host, current, secret);
        TranslateLinkBuilder.INSTANCE.sendLanguageType(host, current, secret);
    }

    private void translate(String url) {
        new WebViewScriptHost(fragment.webView).evaluate("(function(t){return t?t.provider+' '+t.lang:''})(window.__viaTranslator)",
                (result, error) -> {
                    String[] pick = result == null ? new String[0] : result.split(" ");
                    String link = pick.length != 2 ? null : "baidu".equals(pick[0])
                            ? TranslateLinkBuilder.INSTANCE.buildBaiduUrl(url, pick[1])
                            : TranslateLinkBuilder.INSTANCE.buildGoogleUrl(url, pick[1]);
                    if (link != null && fragment.isAdded()) {
                        fragment.loadUrl(link);
                    }
                    return Unit.INSTANCE;
                });
    }
}

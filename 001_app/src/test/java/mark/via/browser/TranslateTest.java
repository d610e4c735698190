/*
 * Drives the browser activity under Robolectric to check what a finished page is given when the
 * translator is on, and where the translate panel then sends the tab. The test stores the app
 * language, opens Shell on a page URL and switches on the translator. It feeds the fragment's own
 * WebViewClient a WebView that only records scripts, then reads the panel strings and the language
 * list out of them. Last, it posts the panel's action 108 through the page bridge and answers the
 * fragment's script, and it expects the Google Translate link for that page to load.
 */
package mark.via.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.valmeno.support.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.FilterUtils;
import mark.via.Shell;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
    /** The translator switched on gives the page its panel (strings in the app language) and the
     * languages; the panel's Translate opens the translate link in a tab. */
    @Test
    public void translatorPanelAndLink() {
        Context app = RuntimeEnvironment.getApplication();
        // The stored language ja is the one expected later, both first in the setLanguages list
        // and as tl in the link.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("launch_count", 1).putString("language", "ja").commit();
        Shell shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://example.org/page")).setClass(app, Shell.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        var f = (BrowserFragment) shell.getSupportFragmentManager().findFragmentById(FragmentUtils.CONTAINER_ID);
        FilterUtils.setEnabledForMode(shell, true);
        List<String> scripts = new ArrayList<>();
        // Records each script instead of running it and never calls the callback, so the test sees
        // exactly what the page-finished handler injects.
        WebView page = new WebView(shell) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(script);
            }
        };
        // The fragment's real client handles the recording page, so the injected scripts land in
        // the scripts list and not in f.webView.
        shadowOf(f.webView).getWebViewClient().onPageFinished(page, "https://example.org/page");
        String all = String.join("\n", scripts);
        // The strings travel as base64 inside a data URL, and the capture stops at the first
        // double quote after "base64,".
        var data = Pattern.compile("base64,([^\"]+)").matcher(all);
        assertTrue(data.find());
        // The embedded base64 has its plus signs escaped as %2B, so they are put back before
        // decoding.
        String strings = new String(Base64.decode(data.group(1).replace("%2B", "+"), Base64.NO_WRAP));
        assertTrue(strings, strings.contains("\"panelTitle\":\"Translator\""));
        // The language list must start with the app language and must not carry js as a code.
        assertTrue(all.contains("setLanguages(\"ja,ar,az,") && !all.contains(",js,"));
        assertTrue(all.contains("window.via.postMessage('" + f.pageBridge.getSecret() + "', JSON.stringify({action: 108}))"));

        // This does what the panel's Translate button posts, with the same bridge secret.
        f.pageBridge.postMessage(f.pageBridge.getSecret(), "{\"action\":108}");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(f.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"google ja\"");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://translate.google.com/translate?sl=auto&tl=ja&u=https%3A%2F%2Fexample.org%2Fpage",
                shadowOf(f.webView).getLastLoadedUrl());
    }
}

/*
 * Robolectric and plain tests of address-bar input and the search helpers. They check how typed
 * text becomes a URL or a search, how suggestions come from a stub server and are cached, how each
 * provider's format is read, and how hosts, URLs and engine queries are pulled out of strings. The
 * suggestion tests point the app at the stub through the suggest.server system property. The
 * @After method clears that property and stops the server, so later tests in the same process do
 * not reach it.
 */
package mark.via.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valmeno.support.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.suggest.SearchSuggestion;
import app.url.UrlHelper;
import app.url.UrlParser;
import mark.via.Shell;
import stubs.suggest.SuggestServer;
import suggestion.SuggestionManager;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    /**
     * Set only by the suggestion tests, so stop checks it for null before stopping.
     */
    private SuggestServer server;

    private BrowserFragment start() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("launch_count", 1).commit();
        Shell shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN).setClass(app, Shell.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (BrowserFragment) shell.getSupportFragmentManager().findFragmentById(FragmentUtils.CONTAINER_ID);
    }

    /**
     * Submits the text, idles so the load runs, and returns the last URL loaded.
     */
    private String typed(BrowserFragment f, String text) {
        f.addressBar.submit(text);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(f.webView).getLastLoadedUrl();
    }

    private static List<String> texts(List<SearchSuggestion> rows) {
        List<String> out = new ArrayList<>();
        for (SearchSuggestion s : rows) out.add(s.getDisplayText());
        return out;
    }

    @After
    public void stop() {
        System.clearProperty("suggest.server");
        if (server != null) server.stop();
    }

    @Test
    public void typedTextOpensUrlOrSearch() {
        BrowserFragment f = start();
        // The padding is trimmed, and https is added when no scheme is given.
        assertEquals("https://example.org/a?b=1", typed(f, " example.org/a?b=1 "));
        // A localhost with a port and a bare IP address get http rather than https.
        assertEquals("http://localhost:8080/x", typed(f, "localhost:8080/x"));
        assertEquals("http://192.168.1.2/", typed(f, "192.168.1.2/"));
        // A non-ASCII host is turned into its punycode form, with or without a scheme.
        assertEquals("https://xn--fsqu00a.com/a", typed(f, "https://例子.com/a"));
        assertEquals("https://xn--fsqu00a.com/a", typed(f, "例子.com/a"));
        // Words with a space are searched on the default engine, with the space encoded as +.
        assertEquals("https://www.google.com/search?q=web+browser", typed(f, "web browser"));
    }

    @Test
    public void suggestionsComeFromTheProviderAndAreCached() throws Exception {
        server = new SuggestServer(0);
        System.setProperty("suggest.server", server.baseUrl());
        BrowserFragment f = start();
        List<String> rows = texts(f.addressBar.suggestController.queryRemote("web browser"));
        assertEquals(List.of("web browser", "browser", "web", "browser web"), rows);
        // The padded query gives the same rows while the server still counts one request, so the
        // trimmed query was served from the cache.
        assertEquals(rows, texts(f.addressBar.suggestController.queryRemote(" web browser ")));
        assertEquals(1, server.requests);
    }

    @Test
    public void eachProviderReadsItsFormat() throws Exception {
        server = new SuggestServer(0);
        System.setProperty("suggest.server", server.baseUrl());
        SuggestionManager manager = new SuggestionManager();
        for (int code = 1; code <= 4; code++) {
            // Provider codes 1 to 4 each read their own response format into the same three rows
            // for this non-ASCII query.
            List<String> rows = texts(manager.querySuggestions("搜索 引擎", 3, 0x10, code));
            assertEquals("provider " + code, List.of("搜索 引擎", "引擎", "搜索"), rows);
        }
        // This one-letter query with 0 as the third argument returns null rather than an empty
        // list.
        assertEquals(null, manager.querySuggestions("a", 3, 0, 1));
    }

    @Test
    public void urlHelpersFindHostsAndUrls() {
        assertEquals("www.a.com", UrlHelper.instance.getHost("https://www.a.com/b.html?x=1"));
        // An IPv6 host keeps its brackets and drops the port.
        assertEquals("[::1]", UrlHelper.instance.getHostname("http://[::1]:8080/"));
        assertEquals(List.of("https://a.com/x"), UrlParser.INSTANCE.extractUrls("https://a.com/x"));
        // The surrounding parentheses and words are not taken into the extracted URL.
        assertEquals(List.of("http://b.org/y"), UrlParser.INSTANCE.extractUrls("see (http://b.org/y) now"));
    }

    @Test
    public void resultUrlIsMatchedToItsEngineWithItsQuery() {
        // Each template is the engine's base URL plus %s. matchUrlTemplate returns the decoded
        // query, or null when the URL belongs to another engine.
        String google = new search.GoogleSearch().getUrl() + "%s";
        String baidu = new search.BaiduSearch().getQueryUrl() + "%s";
        assertEquals("web browser", UrlParser.INSTANCE.matchUrlTemplate("https://www.google.com/search?q=web+browser&hl=en", google));
        // The query parameter is found even when another parameter comes before it.
        assertEquals("abc", UrlParser.INSTANCE.matchUrlTemplate("https://www.baidu.com/s?ie=utf-8&wd=abc", baidu));
        assertEquals(null, UrlParser.INSTANCE.matchUrlTemplate("https://www.bing.com/search?q=abc", google));
    }
}

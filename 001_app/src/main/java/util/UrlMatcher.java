package util;

import com.valmeno.wormhole.ScriptRules;

import java.util.Collections;

/**
 * One @match/@include pattern against a URL, with ScriptRules' pattern forms.
 */
public final class UrlMatcher {
    private UrlMatcher() {
    }

    public static boolean matches(String pattern, String url) {
        return new ScriptRules(Collections.emptyList(), Collections.singletonList(pattern)).matches(url);
    }
}

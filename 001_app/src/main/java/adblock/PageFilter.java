package adblock;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.FileStore;

import filters.FilterParser;

import model.Setting;

import prefs.AppPrefs;

import unnamed.MarkerScripts;

/**
 * Applies the saved rules to pages while the filter is on: the custom rules, and those of the
 * checked subscriptions while the subscription filter is on. Request rules ("||host^", plain and
 * "|"-anchored patterns with "*" and "^", "/regex/", "@@" exceptions, the "domain=" and
 * "third-party" options) block a page's requests; element hiding rules ("##", "domain##", "#@#"
 * exceptions) give the page one hiding style. Other forms are not applied. The rules are read
 * again when the store changes.
 */
public final class PageFilter {
    private static final Pattern HIDING = Pattern.compile("([^#]*)#([@?$]?)#(.+)");
    private final FilterStore store;
    private final AppPrefs prefs;
    private int read = -1;
    private final List<Rule> blocks = new ArrayList<>();
    private final List<Rule> exceptions = new ArrayList<>();
    /** Element hiding rules and their exceptions: {domains, selector}. */
    private final List<String[]> hides = new ArrayList<>();
    private final List<String[]> shows = new ArrayList<>();
    private volatile String pageHost = "";

    public PageFilter(FilterStore store, AppPrefs prefs) {
        this.store = store;
        this.prefs = prefs;
    }

    /** An empty response for a request that a rule blocks, else null; the main page passes. */
    public WebResourceResponse intercept(WebResourceRequest request) {
        String host = host(request.getUrl());
        if (request.isForMainFrame()) {
            pageHost = host;
            return null;
        }
        return isBlocked(request.getUrl().toString(), !base(host).equals(base(pageHost)))
                ? new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0])) : null;
    }

    private synchronized boolean isBlocked(String url, boolean thirdParty) {
        if (!prefs.getFilterConfig().isEnabled()) {
            return false;
        }
        load();
        return matches(blocks, url, thirdParty) && !matches(exceptions, url, thirdParty);
    }

    /** Gives the page the style that hides the elements of the rules for its host. */
    public synchronized void hide(WebView view, String url) {
        if (!prefs.getFilterConfig().isEnabled()) {
            return;
        }
        load();
        String host = host(Uri.parse(url));
        Set<String> selectors = new LinkedHashSet<>();
        for (String[] rule : hides) {
            if (applies(rule[0], ",", host)) {
                selectors.add(rule[1]);
            }
        }
        for (String[] rule : shows) {
            if (applies(rule[0], ",", host)) {
                selectors.remove(rule[1]);
            }
        }
        if (!selectors.isEmpty()) {
            view.evaluateJavascript(MarkerScripts.INSTANCE.filterScript(String.join(",", selectors)), null);
        }
    }

    private void load() {
        if (read == store.getChanges()) {
            return;
        }
        read = store.getChanges();
        blocks.clear();
        exceptions.clear();
        hides.clear();
        shows.clear();
        List<String> lines = FileStore.listFiles(store.getRulesPath());
        for (Setting item : store.isFilterEnabled() ? store.getSubscriptions() : new ArrayList<Setting>()) {
            if (item.isChecked()) {
                lines.addAll(FileStore.listFiles(item.getFile()));
            }
        }
        for (String line : lines) {
            String rule = FilterParser.parse(line);
            if (rule == null || rule.startsWith("!") || rule.startsWith("[")) {
                continue;
            }
            Matcher hiding = HIDING.matcher(rule);
            if (!hiding.matches()) {
                addRequestRule(rule);
            } else if (!hiding.group(2).equals("?") && !hiding.group(2).equals("$")) {
                (hiding.group(2).isEmpty() ? hides : shows).add(new String[]{hiding.group(1), hiding.group(3).trim()});
            }
        }
    }

    private void addRequestRule(String rule) {
        boolean exception = rule.startsWith("@@");
        String pattern = exception ? rule.substring(2) : rule;
        boolean regex = pattern.length() > 1 && pattern.startsWith("/") && pattern.endsWith("/");
        String domains = "";
        boolean thirdParty = false;
        int dollar = pattern.lastIndexOf('$');
        if (dollar >= 0 && !regex) {
            for (String option : pattern.substring(dollar + 1).toLowerCase().split(",")) {
                if (option.equals("third-party")) {
                    thirdParty = true;
                } else if (option.startsWith("domain=")) {
                    domains = option.substring(7);
                } else {
                    return;
                }
            }
            pattern = pattern.substring(0, dollar);
            regex = pattern.length() > 1 && pattern.startsWith("/") && pattern.endsWith("/");
        }
        (exception ? exceptions : blocks).add(new Rule(regex ? pattern.substring(1, pattern.length() - 1) : toRegex(pattern), domains, thirdParty));
    }

    /** "||" starts at a host's label, "|" anchors, "*" is anything, "^" a separator or the end. */
    private static String toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        if (pattern.startsWith("||")) {
            regex.append("^[a-z][a-z0-9+.-]*://([^/?#]*\\.)?");
            pattern = pattern.substring(2);
        } else if (pattern.startsWith("|")) {
            regex.append('^');
            pattern = pattern.substring(1);
        }
        boolean end = pattern.endsWith("|");
        for (char c : (end ? pattern.substring(0, pattern.length() - 1) : pattern).toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '^' ? "(?:[^\\w.%-]|$)"
                    : Character.isLetterOrDigit(c) ? String.valueOf(c) : "\\" + c);
        }
        return regex.append(end ? "$" : "").toString();
    }

    private boolean matches(List<Rule> rules, String url, boolean thirdParty) {
        for (Rule rule : rules) {
            if ((thirdParty || !rule.thirdParty) && applies(rule.domains, "\\|", pageHost) && rule.pattern.matcher(url).find()) {
                return true;
            }
        }
        return false;
    }

    /** No listed domain, or the host is (under) a listed one, and under no "~" one. */
    private static boolean applies(String domains, String separator, String host) {
        boolean listed = false;
        boolean matched = false;
        for (String domain : domains.isEmpty() ? new String[0] : domains.split(separator)) {
            boolean not = domain.startsWith("~");
            String name = not ? domain.substring(1) : domain;
            boolean on = host.equals(name) || host.endsWith("." + name);
            if (not && on) {
                return false;
            }
            listed |= !not;
            matched |= !not && on;
        }
        return !listed || matched;
    }

    private static String host(Uri uri) {
        return uri.getHost() == null ? "" : uri.getHost();
    }

    /** The last two labels of a host, which tell a third-party request. */
    private static String base(String host) {
        return host.substring(host.lastIndexOf('.', host.lastIndexOf('.') - 1) + 1);
    }

    private static final class Rule {
        final Pattern pattern;
        final String domains;
        final boolean thirdParty;

        Rule(String regex, String domains, boolean thirdParty) {
            this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            this.domains = domains;
            this.thirdParty = thirdParty;
        }
    }
}

/*
 * Validates one line of an Adblock Plus filter list and returns it trimmed, or null. parse passes
 * "!" comments and "[...]" headers through unchanged. A line whose first '#' is followed by '#',
 * '@', '?' or '$' goes to isHidingRule, and any other line goes to isRequestRule. Those two
 * methods rely on isBalanced, areOptions and isDomainList. The class holds no state.
 */
package filters;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Checks one line of an Adblock Plus filter list: element hiding rules ("domains##selector" and
 * its "#@#", "#?#", "#$#" forms) and request rules ("[@@]pattern[$options]").
 */
public final class FilterParser {
    /**
     * Option names that take no value; a leading "~" is stripped before the lookup.
     */
    private static final Set<String> OPTIONS = new HashSet<>(Arrays.asList(
            "script", "image", "stylesheet", "object", "xmlhttprequest", "subdocument", "ping",
            "websocket", "webrtc", "document", "elemhide", "generichide", "genericblock", "popup",
            "font", "media", "other", "third-party", "first-party", "match-case", "collapse",
            "important", "all", "1p", "3p"));
    /**
     * Options written as "name=value". areOptions also accepts these names without a value.
     */
    private static final Set<String> VALUED_OPTIONS = new HashSet<>(Arrays.asList(
            "domain", "sitekey", "csp", "rewrite", "redirect", "header"));

    private FilterParser() {
    }

    /**
     * The rule without surrounding blanks, or null when the line is no valid filter.
     */
    public static String parse(String line) {
        String rule = line == null ? "" : line.trim();
        if (rule.isEmpty()) {
            return null;
        }
        if (rule.startsWith("!") || (rule.startsWith("[") && rule.endsWith("]"))) {
            return rule;
        }
        int hide = rule.indexOf('#');
        // Only the first '#' is examined. For example, "a#b##x" has '#' at index 1 followed by
        // 'b', so it is checked as a request rule.
        if (hide >= 0 && hide + 1 < rule.length() && "#@?$".indexOf(rule.charAt(hide + 1)) >= 0) {
            return isHidingRule(rule, hide) ? rule : null;
        }
        return isRequestRule(rule) ? rule : null;
    }

    private static boolean isHidingRule(String rule, int hide) {
        // For "##" the selector starts right after the second '#'. For the "#@#" forms the next
        // '#' must sit exactly two past the first. In "ex.com#@#.ad", hide is 6 and start is 8;
        // "#?x#" fails.
        int start = rule.indexOf('#', hide + 1);
        if (rule.charAt(hide + 1) == '#') {
            start = hide + 1;
        } else if (start != hide + 2) {
            return false;
        }
        String selector = rule.substring(start + 1).trim();
        String domains = rule.substring(0, hide);
        if (selector.isEmpty() || !isBalanced(selector)) {
            return false;
        }
        // An empty domain part makes a rule that applies everywhere.
        return domains.isEmpty() || isDomainList(domains, ",");
    }

    private static boolean isRequestRule(String rule) {
        String pattern = rule.startsWith("@@") ? rule.substring(2) : rule;
        // The last '$' splits off the options unless the whole pattern is a /regex/, where '$' may
        // be an anchor. For example, "||ads.com^$script,third-party" yields the pattern
        // "||ads.com^" and the options "script,third-party".
        int dollar = pattern.lastIndexOf('$');
        if (dollar >= 0 && !(pattern.startsWith("/") && pattern.endsWith("/"))) {
            String options = pattern.substring(dollar + 1);
            pattern = pattern.substring(0, dollar);
            if (!areOptions(options)) {
                return false;
            }
        } else if (pattern.isEmpty()) {
            return false;
        }
        if (pattern.chars().anyMatch(Character::isWhitespace)) {
            return false;
        }
        // A /regex/ pattern must compile with Java's regex syntax.
        if (pattern.length() > 1 && pattern.startsWith("/") && pattern.endsWith("/")) {
            try {
                Pattern.compile(pattern.substring(1, pattern.length() - 1));
            } catch (PatternSyntaxException e) {
                return false;
            }
        }
        return true;
    }

    private static boolean areOptions(String options) {
        if (options.isEmpty()) {
            return false;
        }
        for (String option : options.split(",")) {
            // Names are lowercased, so "Script" matches "script".
            String name = option.trim().toLowerCase();
            if (name.startsWith("~")) {
                name = name.substring(1);
            }
            int eq = name.indexOf('=');
            if (eq >= 0) {
                String value = name.substring(eq + 1);
                name = name.substring(0, eq);
                // The domain value uses "|" separators, as in "domain=a.com|~b.com"; any other
                // valued option only needs a non-empty value.
                if (!VALUED_OPTIONS.contains(name)
                        || ("domain".equals(name) ? !isDomainList(value, "|") : value.isEmpty())) {
                    return false;
                }
            } else if (!OPTIONS.contains(name) && !VALUED_OPTIONS.contains(name)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isDomainList(String domains, String separator) {
        // The -1 limit keeps trailing empty entries, so "a.com," fails on its empty name. Names
        // may contain only word characters, '.', '*' and '-'.
        for (String domain : domains.split(Pattern.quote(separator), -1)) {
            String name = domain.startsWith("~") ? domain.substring(1) : domain;
            if (name.isEmpty() || !name.matches("[\\w.*-]+")) {
                return false;
            }
        }
        return true;
    }

    /** Brackets, parentheses and quotes of a CSS selector are closed in order. */
    private static boolean isBalanced(String selector) {
        // open is a stack of the closing characters still expected. Brackets inside quotes are
        // ignored, so "[href=\"x]\"]" balances.
        StringBuilder open = new StringBuilder();
        char quote = 0;
        for (char c : selector.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '[' || c == '(') {
                open.append(c == '[' ? ']' : ')');
            } else if (c == ']' || c == ')') {
                if (open.length() == 0 || open.charAt(open.length() - 1) != c) {
                    return false;
                }
                open.setLength(open.length() - 1);
            }
        }
        return quote == 0 && open.length() == 0;
    }
}

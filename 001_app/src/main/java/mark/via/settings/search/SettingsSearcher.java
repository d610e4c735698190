/*
 * Matches substrings without regard to case, after trimming the query, so " Wi " matches a title
 * "Wide view". An entry is listed at most once because a title hit skips its keywords. Title hits
 * come first and keyword hits follow, each group in input order.
 */
package mark.via.settings.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the settings whose title or search terms hold the query; title hits come first.
 */
public final class SettingsSearcher {
    private SettingsSearcher() {
    }

    public static List search(List entries, String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<SearchEntry> byTitle = new ArrayList<>();
        List<SearchEntry> byKeyword = new ArrayList<>();
        for (Object o : entries) {
            SearchEntry entry = (SearchEntry) o;
            if (contains(entry.getTitle(), q)) {
                byTitle.add(entry);
                continue;
            }
            for (String keyword : entry.getKeywords()) {
                if (contains(keyword, q)) {
                    byKeyword.add(entry);
                    break;
                }
            }
        }
        byTitle.addAll(byKeyword);
        return byTitle;
    }

    private static boolean contains(String text, String q) {
        // A null title or keyword never matches. The ROOT locale avoids locale-specific case rules
        // such as the Turkish dotted i.
        return text != null && text.toLowerCase(Locale.ROOT).contains(q);
    }
}

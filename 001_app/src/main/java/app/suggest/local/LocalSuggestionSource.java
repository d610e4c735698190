package app.suggest.local;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.suggest.SearchSuggestion;
import app.suggest.SuggestionSource;

/**
 * Saved pages (title and URL pairs) whose title or URL holds the query.
 */
public class LocalSuggestionSource implements SuggestionSource {
    public final List<SearchSuggestion> items;
    public int flags;

    public LocalSuggestionSource(List<SearchSuggestion> items) {
        this.items = items;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public List<SearchSuggestion> search(String query, int limit) {
        List<SearchSuggestion> result = new ArrayList<>();
        String q = query.toLowerCase(Locale.ROOT);
        for (SearchSuggestion item : items) {
            if (result.size() >= limit) break;
            if (String.valueOf(item.getTitle()).toLowerCase(Locale.ROOT).contains(q)
                    || String.valueOf(item.getUrl()).toLowerCase(Locale.ROOT).contains(q)) {
                result.add(item);
            }
        }
        return result;
    }
}

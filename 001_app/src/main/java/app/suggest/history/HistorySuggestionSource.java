package app.suggest.history;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.history.HistoryEntry;
import app.suggest.SearchSuggestion;
import app.suggest.SuggestionSource;

/**
 * Visited pages whose title or URL holds the query.
 */
public class HistorySuggestionSource implements SuggestionSource {
    public List<HistoryEntry> histories = new ArrayList<>();

    public void setHistories(List<HistoryEntry> histories) {
        this.histories = histories != null ? histories : new ArrayList<>();
    }

    @Override
    public List<SearchSuggestion> search(String query, int limit) {
        List<SearchSuggestion> result = new ArrayList<>();
        String q = query.toLowerCase(Locale.ROOT);
        for (HistoryEntry entry : histories) {
            if (result.size() >= limit) break;
            String title = entry.getTitle() != null ? entry.getTitle() : "";
            if (title.toLowerCase(Locale.ROOT).contains(q) || entry.getUrl().toLowerCase(Locale.ROOT).contains(q)) {
                result.add(SearchSuggestion.createWithSource(0, entry.getUrl(), title));
            }
        }
        return result;
    }
}

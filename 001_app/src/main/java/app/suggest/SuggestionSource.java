/*
 * Contract for a provider asked for suggestions matching a query, with a size limit.
 */
package app.suggest;

import java.util.List;

public interface SuggestionSource {
    List<SearchSuggestion> search(String query, int limit);
}

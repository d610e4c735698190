/*
 * Builds search suggestions for a query from URL completion and three optional sources, and serves
 * them as an Observable that emits the local list first and the remote list second. Local results
 * join completed URLs, history matches when flag bit 0x04 is set, and local-source matches. Remote
 * results need flag bit 0x10 and go through a per-query cache. The cache is shared under the
 * instance lock and is dropped whenever the flags or the remote source change.
 */
package app.suggest;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Logger;

public class SearchSuggestController {
    public final SuggestionSource localSource;
    public SuggestionSource remoteSource;
    public final SuggestionSource historySource;

    /**
     * Read on every query; change it through setMode so the cache is reset and the local source
     * gets the new value.
     */
    public int flags;
    /**
     * Maps trimmed query text to remote results; null until the first cacheResults call, and set
     * back to null by setMode and setRemoteSource.
     */
    public Map<String, List<SearchSuggestion>> cache;

    public SearchSuggestController(SuggestionSource localSource,
                                   SuggestionSource remoteSource,
                                   SuggestionSource historySource,
                                   int flags) {
        this.localSource = localSource;
        this.remoteSource = remoteSource;
        this.historySource = historySource;
        cache = null;
        setMode(flags);
    }

    /**
     * Null keys or lists are ignored; an existing entry for the same key is replaced.
     */
    public final void cacheResults(String key, List<SearchSuggestion> suggestions) {
        if (key != null && suggestions != null) {
            synchronized (this) {
                if (cache == null) cache = new HashMap<>();
                cache.put(key, suggestions);
            }
        }
    }

    private List<SearchSuggestion> localResults(String query) {
        return queryLocal(query);
    }

    private List<SearchSuggestion> remoteResults(String query) {
        return queryRemote(query);
    }

    public final List<SearchSuggestion> queryLocal(String query) {
        List<SearchSuggestion> suggestions = new ArrayList<>();

        if (query == null) {
            return suggestions;
        }

        // Trimming means "  ab " and "ab" share results and a cache entry.
        query = query.trim();

        if (query.isEmpty()) {
            return suggestions;
        }

        // Completions with an empty title are dropped; kept ones get source 0 and type 0.
        browser.url.UrlCompleter.complete(query).forEach(url -> {
            String title;
            if (!(title = browser.url.UrlCompleter.titleOf(url)).isEmpty()) {
                suggestions.add(new SearchSuggestion(0, title, url, 0));
            }
        });

        List<SearchSuggestion> matches;
        // Each source is asked for at most 5 matches and a null answer is skipped, so the order is
        // completions, then history, then local.
        if (historySource != null && ((flags & 0x04) == 0x04) && (matches = historySource.search(query, 5)) != null) {
            suggestions.addAll(matches);
        }

        if (localSource != null && (matches = localSource.search(query, 5)) != null) {
            suggestions.addAll(matches);
        }

        Logger.debug("load local suggestions, query: %s, suggestions: %s", query, suggestions);

        return suggestions;
    }

    public final List<SearchSuggestion> queryRemote(String query) {
        List<SearchSuggestion> suggestions = new ArrayList<>();

        if (query == null) {
            return suggestions;
        }

        query = query.trim();

        if (query.isEmpty() || !((flags & 0x10) == 0x10)) {
            return suggestions;
        }

        List<SearchSuggestion> matches = null;

        // Only the lookup is locked; the remote search below runs outside the lock.
        synchronized (this) {
            if (cache != null) {
                matches = cache.get(query);
            }
        }

        // A cache hit skips the remote call; only non-null answers are cached, so a null answer is
        // asked for again next time.
        if (remoteSource != null && matches == null) {
            matches = remoteSource.search(query, 5);
            if (matches != null) {
                cacheResults(query, matches);
            }
        }

        if (matches != null) {
            suggestions.addAll(matches);
        }

        Logger.debug("load remote suggestions, query: %s, suggestions: %s", query, suggestions);

        return suggestions;
    }

    /**
     * concat subscribes to the remote callable only after the local one completes, so subscribers
     * always get the local list before the remote one.
     */
    public Observable<List<SearchSuggestion>> suggest(String query) {
        return Observable.concat(
                Observable.fromCallable(() -> localResults(query)),
                Observable.fromCallable(() -> remoteResults(query))
        ).subscribeOn(Schedulers.io());
    }

    public void setMode(int flags) {
        // An unchanged mask returns early and keeps the cache.
        if (this.flags == flags) {
            return;
        }

        this.flags = flags;

        if (localSource instanceof app.suggest.local.LocalSuggestionSource) {
            ((app.suggest.local.LocalSuggestionSource) localSource).setFlags(flags);
        }

        // Cached remote results were produced under the old mask, so the map is discarded.
        synchronized (this) {
            if (cache != null) {
                cache.clear();
                cache = null;
            }
        }
    }

    public void setRemoteSource(SuggestionSource remoteSource) {
        this.remoteSource = remoteSource;

        synchronized (this) {
            if (cache != null) {
                cache.clear();
                cache = null;
            }
        }
    }

    public void updateHistory(List<app.history.HistoryEntry> histories) {
        // Only a HistorySuggestionSource takes the list; any other history source is left as it
        // is.
        if (historySource instanceof app.suggest.history.HistorySuggestionSource) {
            ((app.suggest.history.HistorySuggestionSource) historySource).setHistories(histories);
        }
    }
}

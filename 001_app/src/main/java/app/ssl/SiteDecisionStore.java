package app.ssl;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SSL decisions of this run: per site 0 none, 1 proceed, 2 cancel; and the errors of a site
 * that wait behind its open prompt.
 */
public final class SiteDecisionStore {
    private static final SiteDecisionStore INSTANCE = new SiteDecisionStore();
    private final Map<String, Integer> decisions = new HashMap<>();
    private final Map<String, List<SslErrorHandler>> pending = new HashMap<>();

    public static SiteDecisionStore getInstance() {
        return INSTANCE;
    }

    public synchronized int getDecision(String site) {
        Integer decision = decisions.get(site);
        return decision == null ? 0 : decision;
    }

    public synchronized void saveDecision(String site, int decision) {
        decisions.put(site, decision);
    }

    /**
     * Queues the handler behind the site's open prompt and returns true; with no prompt open it
     * starts the queue with this handler and returns false, so the caller opens the prompt.
     */
    public synchronized boolean applyStoredDecision(String site, SslError error, SslErrorHandler handler) {
        List<SslErrorHandler> queue = pending.get(site);
        if (queue != null) {
            queue.add(handler);
            return true;
        }
        queue = new ArrayList<>();
        queue.add(handler);
        pending.put(site, queue);
        return false;
    }

    public synchronized List<SslErrorHandler> takePendingHandlers(String site, SslError error) {
        return pending.remove(site);
    }
}

package unnamed;

import android.content.Context;

import app.tabs.session.TabState;

import browser.tab.Tab;

import java.util.ArrayList;

import mark.via.Shell;

import repository.AppRepository;

/**
 * Restores the last saved tab session: load reads it, prepare picks the tabs to open (null when
 * none has a URL), then restore opens them or discard deletes the session.
 */
public final class SessionRestorer {
    private SessionRestorer() {
    }

    public static class Session {
        public final TabState state;

        public Session(TabState state) {
            this.state = state;
        }

        public boolean hasTabs() {
            return state != null && !state.isEmpty();
        }
    }

    public static Session load() {
        var source = AppRepository.getInstance().tabManager().source();
        return new Session(source.exists() ? source.load() : null);
    }

    public static TabResult prepare(Context context, Session session) {
        var tabs = new ArrayList<Tab>();
        for (Tab tab : session.state.getTabs()) {
            var url = tab.getUrl();
            if (url != null && !url.isEmpty()) {
                tabs.add(tab);
            }
        }
        return tabs.isEmpty() ? null : new TabResult(tabs);
    }

    public static void restore(Shell shell, Session session, java.util.List<Tab> tabs) {
        // The saved index counts the tabs that prepare dropped, so only the kept ones before it count.
        var saved = session.state.getTabs();
        int kept = 0;
        for (int i = 0; i < Math.min(session.state.getIndex(), saved.size()); i++) {
            if (tabs.contains(saved.get(i))) {
                kept++;
            }
        }
        shell.tabManager.addTabs(tabs, kept);
    }

    public static void discard(Context context, Session session) {
        AppRepository.getInstance().tabManager().source().save(null);
    }
}

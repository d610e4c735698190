package app.history;

import java.util.List;

/**
 * The history entries, as the clear-data dialog sees them (their keys name their thumbnails).
 */
public interface HistoryStore {
    List getAll();
}

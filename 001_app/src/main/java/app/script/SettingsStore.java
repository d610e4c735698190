package app.script;

/**
 * The script store as the clear-data dialog sees it: told when the cache was cleared.
 */
public interface SettingsStore {
    void onCacheCleared();
}

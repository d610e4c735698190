package app.data;

/**
 * The saved presets, as the clear-data dialog sees them.
 */
public interface PresetStore {
    void clear();
}

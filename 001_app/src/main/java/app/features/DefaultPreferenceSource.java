/*
 * PreferenceSource that ignores every key and returns the caller's default, so
 * DefaultAppSettings.load falls back to its built-in values.
 */
package app.features;

public class DefaultPreferenceSource implements PreferenceSource {
    @Override
    public String getString(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return defaultValue;
    }

    public DefaultPreferenceSource() {

    }
}

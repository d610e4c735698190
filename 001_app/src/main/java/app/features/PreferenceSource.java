/*
 * Key-based lookup of string and int settings, each taking a caller-supplied default.
 */
package app.features;

public interface PreferenceSource {
    String getString(String key, String defaultValue);

    int getInt(String key, int defaultValue);
}

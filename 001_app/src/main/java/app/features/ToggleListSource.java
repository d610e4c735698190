/*
 * Adapts a fetched FeatureToggle list to PreferenceSource so DefaultAppSettings.load can read
 * settings from remote toggles. A key is matched case-insensitively against toggle names, and only
 * an enabled toggle supplies a value: its payload if non-empty, else its variant, else the
 * default. getInt parses that string with Integer.decode, so "12", "0x1F" and "#10" all work, and
 * unparsable text logs a warning and returns the default.
 */
package app.features;

import java.util.List;

import logging.Logger;

public class ToggleListSource implements PreferenceSource {
    public final List<FeatureToggle> toggles;

    public ToggleListSource(List<FeatureToggle> toggles) {
        this.toggles = toggles;
    }

    @Override
    public String getString(String key, String defaultValue) {
        if (toggles == null || toggles.isEmpty()) {
            return defaultValue;
        }

        FeatureToggle toggle = findToggle(key);
        if (toggle == null || !toggle.isEnabled()) {
            return defaultValue;
        }
        if (toggle.getPayload() != null && !toggle.getPayload().isEmpty()) {
            return toggle.getPayload();
        }
        if (toggle.getVariant() != null && !toggle.getVariant().isEmpty()) {
            return toggle.getVariant();
        }

        return defaultValue;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        final String payload = getString(key, null);
        if (payload == null || payload.isEmpty()) {
            return defaultValue;
        }
        try {
            defaultValue = Integer.decode(payload);
        } catch (NumberFormatException e) {
            Logger.warn(e);
        }

        return defaultValue;
    }

    public final FeatureToggle findToggle(String name) {
        int idx = indexOfToggle(name);
        return (idx < 0 || toggles == null)
                ? null
                : toggles.get(idx);
    }

    /**
     * Linear scan returning the index of the first toggle whose name equals name ignoring case, so
     * with repeated names the earliest wins; -1 for a null or empty name or list.
     */
    public final int indexOfToggle(String name) {
        if (name == null || name.isEmpty()
                || toggles == null || toggles.isEmpty()) {
            return -1;
        }

        for (int i = 0, size = toggles.size(); i < size; i++) {
            if (name.equalsIgnoreCase(toggles.get(i).getName())) {
                return i;
            }
        }
        return -1;
    }
}

/*
 * Turns the JSON text of a toggle response into FeatureToggle objects. parseToggles expects an
 * object with a "toggles" array and passes each element to parseToggle. Malformed JSON or a
 * missing or empty array gives an immutable empty list, and elements that are not objects or lack
 * a name are skipped, so the result is never null.
 */
package app.features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public abstract class FeatureToggleParser {
    public static List<FeatureToggle> parseToggles(String payload) {
        if (payload == null || payload.isEmpty()) {
            return Collections.emptyList();
        }

        JSONObject json = null;
        try {
            json = new JSONObject(payload);
        } catch (JSONException e) {
            Logger.error(e);
        }

        JSONArray toggleArray = (json == null) ? null : json.optJSONArray("toggles");
        if (toggleArray == null || toggleArray.length() == 0) {
            return Collections.emptyList();
        }

        List<FeatureToggle> toggles = new ArrayList<>();
        for (int i = 0, size = toggleArray.length(); i < size; i++) {
            JSONObject toggle = toggleArray.optJSONObject(i);
            FeatureToggle tmpToggle = parseToggle(toggle);
            if (tmpToggle != null) {
                toggles.add(tmpToggle);
            }
        }

        return toggles;
    }

    /**
     * A variant named "disabled" is dropped when its own enabled flag is the opposite of the
     * toggle's. For {"name":"x","enabled":true,"variant":{"name":"disabled","enabled":false}},
     * false equals !true, so the variant stays null. A variant with no enabled key defaults to
     * that opposite value, so a "disabled" variant without the key is always dropped.
     */
    public static FeatureToggle parseToggle(JSONObject json) {
        if (json == null) {
            return null;
        }
        String tmpName = json.optString("name");
        if (tmpName.isEmpty()) {
            return null;
        }
        FeatureToggle tmpToggle = new FeatureToggle(tmpName);
        tmpToggle.setEnabled(json.optBoolean("enabled", false));

        JSONObject variant = json.optJSONObject("variant");
        if (variant == null) {
            return tmpToggle;
        }

        // The payload is copied before the "disabled" check, so it survives even when the variant
        // name is dropped.
        JSONObject payload = variant.optJSONObject("payload");
        if (payload != null && payload.has("value")) {
            tmpToggle.setPayload(payload.optString("value"));
        }
        // A variant with no name gives an empty string, which ToggleListSource treats as absent.
        String variantName = variant.optString("name");
        boolean enabled = variant.optBoolean("enabled", !tmpToggle.isEnabled());
        if ("disabled".equals(variantName)
                && enabled == !tmpToggle.isEnabled()
        ) {
            return tmpToggle;
        }
        tmpToggle.setVariant(variantName);
        return tmpToggle;
    }
}

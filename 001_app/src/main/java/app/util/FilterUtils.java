/*
 * Toggles two script-store entries that act as on/off switches. Each method reads BrowserSettings
 * through getSettings and flips an existing entry when one is present. Only when enabling with
 * nothing to update does it build a rule from ScriptConfigFactory, give it the fixed negative id
 * and save it, so disabling a missing entry leaves the store unchanged.
 */
package app.util;

import android.content.Context;

import mark.via.browser.ScriptConfigFactory;
import mark.via.browser.ServiceHolder;
import app.userscript.ContentRule;
import app.userscript.ScriptMeta;
import config.BrowserSettings;
import app.script.LocalScriptStore;

public abstract class FilterUtils {
    public static BrowserSettings getSettings() {
        return ServiceHolder.getService();
    }

    public static boolean isEnabled() {
        LocalScriptStore store = getSettings().getScriptStore();
        ScriptMeta script = store.findScriptByKey("fa6f3153b591e06fbf0170d935ad0afe");
        // A script stored under the fixed key takes precedence; only without it does the flag
        // stored with id -99 decide.
        if (script != null) {
            return script.isEnabled();
        }
        return store.getFlag(-99);
    }

    public static void setEnabled(Context context, boolean enabled, boolean rst) {
        LocalScriptStore store = getSettings().getScriptStore();
        ScriptMeta script = store.findScriptByKey("fa6f3153b591e06fbf0170d935ad0afe");
        if (script != null) {
            // When rst is true an existing script is left as it is.
            if (!rst) {
                store.setScriptEnabled(script.getId(), enabled);
            }
        } else {
            boolean updated = store.updateFlag(-99, enabled);
            if (!updated && enabled) {
                // no existing entry: create and save the default one
                ContentRule rule = ScriptConfigFactory.createAutoExpandScript(context);
                if (rule != null) {
                    rule.setId(-99);
                    store.saveScript(rule);
                }
            }
        }
    }

    public static void setEnabledForMode(Context context, boolean enable) {
        LocalScriptStore store = getSettings().getScriptStore();
        boolean updated = store.updateFlag(-101, enable);
        if (!updated && enable) {
            ContentRule rule = ScriptConfigFactory.createTranslatorScript(context);
            if (rule != null) {
                rule.setId(-101);
                store.saveScript(rule);
            }
        }
    }
}

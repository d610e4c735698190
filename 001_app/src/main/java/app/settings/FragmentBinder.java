/*
 * Assigns the prefs dependency straight into a MultiChoiceFragment's field.
 */
package app.settings;

import prefs.AppPrefs;

public abstract class FragmentBinder {

    public static void injectPrefs(MultiChoiceFragment fragment, AppPrefs prefs) {
        fragment.prefs = prefs;
    }
}

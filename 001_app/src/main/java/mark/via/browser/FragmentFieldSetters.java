/*
 * Static setters that assign a PrefsFragment's navigator and controller fields from outside the
 * fragment.
 */
package mark.via.browser;

import prefs.AppPrefs;

public abstract class FragmentFieldSetters {
    public static void setNavigator(PrefsFragment fragment, AppPrefs value) { fragment.navigator = value; }
    public static void setController(PrefsFragment fragment, ViewController value) { fragment.controller = value; }
}

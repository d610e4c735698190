/*
 * Static setters that write a filter store and preferences into a SettingsFragment's manager and
 * config fields.
 */
package app.filter;

import adblock.FilterStore;

import prefs.AppPrefs;

public abstract class SettingsFragmentAccessor {
    public static void setManager(SettingsFragment fragment, FilterStore manager) {
        fragment.manager = manager;
    }

    public static void setConfig(SettingsFragment fragment, AppPrefs config) {
        fragment.config = config;
    }
}

/*
 * Static setters that put a FilterStore and AppPrefs into a SubscriptionsFragment's fields.
 */
package app.filter;

import adblock.FilterStore;

import prefs.AppPrefs;

public abstract class BaseFieldInjector {

    public static void setPresenter(SubscriptionsFragment fragment, FilterStore filterStore) {
        fragment.filterStore = filterStore;
    }

    public static void setModel(SubscriptionsFragment fragment, AppPrefs prefs) {
        fragment.prefs = prefs;
    }

}

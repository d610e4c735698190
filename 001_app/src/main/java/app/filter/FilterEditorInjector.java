/*
 * Static setter that puts a FilterStore into a FilterEditorFragment's field.
 */
package app.filter;

import adblock.FilterStore;

public abstract class FilterEditorInjector {

    public static void setPresenter(FilterEditorFragment fragment, FilterStore filterStore) {
        fragment.filterStore = filterStore;
    }

}

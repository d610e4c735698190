/*
 * Collects the search entries of one settings screen. The constructor resolves the breadcrumb
 * titles once, each add call appends an entry and returns the builder for chaining, and build
 * returns a copy of the list. Every entry shares one read-only view of the same path list and
 * points at the same fragment class.
 */
package mark.via.settings.search;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds the search entries of one settings screen; each id is the id of the screen's row.
 */
public class SearchIndexBuilder {
    private final Context context;
    private final Class<? extends Fragment> fragmentClass;
    private final List<String> path = new ArrayList<>();
    private final List<SearchEntry> entries = new ArrayList<>();

    public SearchIndexBuilder(Context context, Class<? extends Fragment> fragmentClass, int[] titlePath) {
        this.context = context;
        this.fragmentClass = fragmentClass;
        for (int res : titlePath) {
            path.add(context.getString(res));
        }
    }

    public SearchIndexBuilder add(int id, int titleRes, String... keywords) {
        // The default key joins the fragment's class name and the row id, so a class named a.B
        // with id 7 gives a.B.7; an id therefore only needs to be unique within its screen.
        return addWithKey(fragmentClass.getName() + "." + id, id, titleRes, keywords);
    }

    public SearchIndexBuilder addEntry(int id, int titleRes) {
        return add(id, titleRes);
    }

    public SearchIndexBuilder addWithKey(String key, int id, int titleRes, String... keywords) {
        // The title is resolved from the string resource at build time, in the locale of the
        // builder's context.
        return addEntry(key, id, context.getString(titleRes), keywords);
    }

    public SearchIndexBuilder addTextEntry(String key, int id, String title) {
        return addEntry(key, id, title);
    }

    /**
     * Keywords become a fixed-size list over the varargs array; with none given the list is empty,
     * so the entry can only match by its title.
     */
    private SearchIndexBuilder addEntry(String key, int id, String title, String... keywords) {
        entries.add(new SearchEntry(key, title, Collections.unmodifiableList(path),
                Arrays.asList(keywords), fragmentClass, id));
        return this;
    }

    public List<SearchEntry> build() {
        return new ArrayList<>(entries);
    }
}

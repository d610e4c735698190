package mark.via.settings.search;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** Builds a screen's settings-search rows under the titles of its path. */
public class SearchIndexBuilder {
    private final Context context;
    private final Class<? extends Fragment> fragmentClass;
    private final String path;
    private final List<SearchEntry> entries = new ArrayList<>();

    public SearchIndexBuilder(Context context, Class<? extends Fragment> fragmentClass, int[] titlePath) {
        this.context = context;
        this.fragmentClass = fragmentClass;
        var names = new StringBuilder();
        for (int title : titlePath) {
            names.append(names.length() == 0 ? "" : " > ").append(context.getString(title));
        }
        this.path = names.toString();
    }

    public SearchIndexBuilder add(int id, int titleRes) {
        entries.add(new SearchEntry(context.getString(titleRes), path, id, fragmentClass));
        return this;
    }

    public List<SearchEntry> build() {
        return entries;
    }
}

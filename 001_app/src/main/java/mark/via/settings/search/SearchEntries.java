package mark.via.settings.search;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows a settings screen offers to the settings search: each opens the screen and is found
 * there by its row id.
 */
public class SearchEntries {
    public static class Entry {
        public final Class<?> screen;
        public final int[] path;
        public final int id;
        public final String title;

        public Entry(Class<?> screen, int[] path, int id, String title) {
            this.screen = screen;
            this.path = path;
            this.id = id;
            this.title = title;
        }
    }

    private final Context context;
    private final Class<?> screen;
    private final int[] titles;
    private final List<Entry> entries = new ArrayList<>();

    public SearchEntries(Context context, Class<?> screen, int[] titles) {
        this.context = context;
        this.screen = screen;
        this.titles = titles;
    }

    public SearchEntries add(int id, int titleRes) {
        entries.add(new Entry(screen, titles, id, context.getString(titleRes)));
        return this;
    }

    public List<Entry> build() {
        return entries;
    }
}

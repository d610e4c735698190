package mark.via.settings.search;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * The rows a settings screen offers to the settings search (the same builder as
 * SearchIndexBuilder): each opens the screen and is found there by its row id.
 */
public class SearchEntries extends SearchIndexBuilder {
    public SearchEntries(Context context, Class<? extends Fragment> screen, int[] titles) {
        super(context, screen, titles);
    }
}

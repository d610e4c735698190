package mark.via.settings.search;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * One searchable setting: its title, the titles of the pages that lead to it, extra search terms,
 * and the screen and row it opens.
 */
public class SearchEntry {
    public static final String KEY_TARGET = "settings_search_target";

    private final String key;
    private final String title;
    private final List<String> path;
    private final List<String> keywords;
    private final Class<? extends Fragment> fragmentClass;
    private final int targetId;

    public SearchEntry(String key, String title, List<String> path, List<String> keywords,
                       Class<? extends Fragment> fragmentClass, int targetId) {
        this.key = key;
        this.title = title;
        this.path = path;
        this.keywords = keywords;
        this.fragmentClass = fragmentClass;
        this.targetId = targetId;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getPath() {
        return path;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public Class<? extends Fragment> getFragmentClass() {
        return fragmentClass;
    }

    public int getTargetId() {
        return targetId;
    }

    /**
     * The arguments the screen is opened with: the row to find.
     */
    public Bundle getArgs() {
        Bundle args = new Bundle();
        args.putInt(KEY_TARGET, targetId);
        return args;
    }
}

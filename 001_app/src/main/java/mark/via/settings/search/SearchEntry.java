package mark.via.settings.search;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** One row of the settings search: a setting's title, where it lives, and the screen showing it. */
public class SearchEntry {
    private final String title;
    private final String path;
    private final int targetId;
    private final Class<? extends Fragment> fragmentClass;

    public SearchEntry(String title, String path, int targetId, Class<? extends Fragment> fragmentClass) {
        this.title = title;
        this.path = path;
        this.targetId = targetId;
        this.fragmentClass = fragmentClass;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public int getTargetId() {
        return targetId;
    }

    public Class<? extends Fragment> getFragmentClass() {
        return fragmentClass;
    }

    public Bundle getArgs() {
        var args = new Bundle();
        args.putInt(SettingsSearchLocator.TARGET, targetId);
        return args;
    }
}

package browser.tab;

import android.os.Bundle;

/**
 * A tab kept as a Bundle with its "URL" and "TITLE".
 */
public class BundleTab implements Tab {
    private final Bundle bundle;

    public BundleTab(Bundle bundle) {
        this.bundle = bundle;
    }

    public static BundleTab of(String url, String title) {
        var bundle = new Bundle();
        bundle.putString("URL", url);
        if (title != null && !title.isEmpty()) {
            bundle.putString("TITLE", title);
        }
        return new BundleTab(bundle);
    }

    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String getUrl() {
        return bundle.getString("URL");
    }

    public String getTitle() {
        return bundle.getString("TITLE");
    }

    public void update(String url, String title) {
        bundle.putString("URL", url);
        if (title != null && !title.isEmpty()) {
            bundle.putString("TITLE", title);
        }
    }
}

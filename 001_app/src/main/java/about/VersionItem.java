package about;

import downloadview.InfoItem;

/**
 * The About page's version card: the app name, its version, and the build and summary shown on
 * tapping the version.
 */
public class VersionItem implements InfoItem {
    private static final int ICON_TINT = 0xFF1E88E5;

    private final String title;
    private final String version;
    private final String build;
    private final String summary;
    private final int icon;

    public VersionItem(String title, String version, String build, String summary, int icon) {
        this.title = title;
        this.version = version;
        this.build = build;
        this.summary = summary;
        this.icon = icon;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubtitle() {
        return version;
    }

    @Override
    public String getDetail() {
        return summary + "\n" + build;
    }

    @Override
    public int getIcon() {
        return icon;
    }

    @Override
    public int getIconTint() {
        return ICON_TINT;
    }
}

package downloadview;

/**
 * A section header: its icon, its title and the count of entries under it.
 */
public class SectionItem {
    private final int iconRes;
    private final int titleRes;
    private final int count;

    public SectionItem(int iconRes, int titleRes, int count) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.count = count;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getCount() {
        return count;
    }
}

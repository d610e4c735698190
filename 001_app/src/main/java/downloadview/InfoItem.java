package downloadview;

/**
 * A card of facts: a title, a subtitle whose tap shows the detail, and an icon with its tint.
 */
public interface InfoItem {
    String getTitle();

    String getSubtitle();

    String getDetail();

    int getIcon();

    int getIconTint();
}

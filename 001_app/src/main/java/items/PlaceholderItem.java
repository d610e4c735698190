/*
 * An immutable pair of key and description, compared by both fields.
 */
package items;

import java.util.Objects;

/** A template placeholder such as {{time}} with the text that explains it. */
public class PlaceholderItem {

    private final String key;
    private final String description;

    public PlaceholderItem(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also rejects null. Null keys or descriptions compare equal through
        // Objects.equals.
        if (!(o instanceof PlaceholderItem)) return false;
        PlaceholderItem that = (PlaceholderItem) o;
        return Objects.equals(key, that.key) && Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, description);
    }
}

package items;

/** A placeholder of a prompt rule, such as "{{time}}", with what it stands for. */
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
}

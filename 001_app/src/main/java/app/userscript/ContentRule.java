package app.userscript;

/**
 * A page script: its id in the store, its key and name, and its code.
 */
public class ContentRule {
    private int id;
    private final String key;
    private final String name;
    private final String content;

    public ContentRule(String key, String name, String content) {
        this.key = key;
        this.name = name;
        this.content = content;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}

/*
 * An immutable row model of an id and one text. It equals only a TextItem of exactly the same
 * class with the same id and text.
 */
package items;

import java.util.Objects;

/** A row of one line of text. */
public class TextItem {

    private final int id;
    private final String text;

    public TextItem(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TextItem that = (TextItem) o;
        // Both fields count, so an item with the same id but new text is unequal.
        return id == that.id && Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, text);
    }
}

/*
 * An immutable heading model compared by its title alone.
 */
package items;

import java.util.Objects;

/** A section heading in a list. */
public class HeaderItem {

    private final String title;

    public HeaderItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        // Uses instanceof, so subclass instances can compare equal. Two null titles are equal and
        // both hash to 0.
        return o instanceof HeaderItem && Objects.equals(title, ((HeaderItem) o).title);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(title);
    }
}

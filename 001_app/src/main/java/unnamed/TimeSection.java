package unnamed;

/**
 * A row's day: its title and whether the row is the first of that day.
 */
public class TimeSection {
    private final String title;
    private final boolean first;

    public TimeSection(String title, boolean first) {
        this.title = title;
        this.first = first;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFirst() {
        return first;
    }
}

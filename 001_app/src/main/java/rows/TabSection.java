package rows;

import decoration.DividerDecoration;

/**
 * Where a row stands in its section of the closed-tabs list.
 */
public class TabSection implements DividerDecoration.Section {
    private final boolean first;
    private final boolean last;

    public TabSection(boolean first, boolean last) {
        this.first = first;
        this.last = last;
    }

    public boolean isFirst() {
        return first;
    }

    @Override
    public boolean isLast() {
        return last;
    }
}

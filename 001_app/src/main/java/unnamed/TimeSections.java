package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToLongFunction;

/**
 * The times of a list's rows, newest first, grouped into days for the section headings.
 */
public class TimeSections {
    private final List<Long> times = new ArrayList<>();
    private DateFormatter formatter;

    public void setFormatter(DateFormatter formatter) {
        this.formatter = formatter;
    }

    public void setItems(List items, ToLongFunction<Object> time) {
        times.clear();
        for (var item : items) {
            times.add(time.applyAsLong(item));
        }
    }

    /**
     * A new row goes to the top.
     */
    public void add(long time) {
        times.add(0, time);
    }

    public void remove(int position) {
        times.remove(position);
    }

    public TimeSection sectionAt(int position) {
        if (position < 0 || position >= times.size()) {
            return new TimeSection(null, false);
        }
        var title = formatter.format(times.get(position));
        var first = position == 0 || !title.equals(formatter.format(times.get(position - 1)));
        return new TimeSection(title, first);
    }
}

package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The reader's accent colour of each page URL, for the life of the process.
 */
public final class AccentColorStore {
    private static final AccentColorStore INSTANCE = new AccentColorStore();
    private final Map<String, Integer> colors = new HashMap<>();

    public static AccentColorStore getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String url, int color) {
        colors.put(url, color);
    }

    public synchronized void remove(String url) {
        colors.remove(url);
    }

    /**
     * -1 when the page has none.
     */
    public synchronized int get(String url) {
        Integer color = colors.get(url);
        return color == null ? -1 : color;
    }
}

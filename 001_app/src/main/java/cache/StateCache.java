package cache;

import android.os.BaseBundle;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen state kept in memory for the life of the process, by key.
 */
public final class StateCache {
    private static final StateCache INSTANCE = new StateCache();
    private final Map<String, Bundle> states = new HashMap<>();

    public static StateCache getInstance() {
        return INSTANCE;
    }

    public synchronized BaseBundle get(String key) {
        return states.get(key);
    }

    public synchronized void put(String key, Bundle state) {
        states.put(key, state);
    }
}

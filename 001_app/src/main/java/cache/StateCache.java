package cache;

import android.os.Bundle;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen state kept in memory for a while (ttl in seconds), so a screen that is closed and soon
 * opened again comes back as it was left.
 */
public final class StateCache {
    private static final StateCache INSTANCE = new StateCache();

    private final Map<String, Bundle> states = new HashMap<>();
    private final Map<String, Long> expiries = new HashMap<>();

    public static StateCache getInstance() {
        return INSTANCE;
    }

    public static Editor edit() {
        return new Editor();
    }

    /**
     * The state saved under key, or null when there is none or it has expired.
     */
    public synchronized Bundle read(String key) {
        Long expiry = expiries.get(key);
        if (expiry == null || expiry < SystemClock.elapsedRealtime()) {
            states.remove(key);
            expiries.remove(key);
            return null;
        }
        return states.get(key);
    }

    // Page tools: state kept with no expiry (the read-aloud panel's position).
    public Bundle get(String key) {
        return read(key);
    }

    public synchronized void put(String key, Bundle state) {
        states.put(key, state);
        expiries.put(key, Long.MAX_VALUE);
    }

    public static final class Editor {
        private final Bundle bundle = new Bundle();
        private String key;
        private long ttl;

        public Editor key(String key) {
            this.key = key;
            return this;
        }

        public Editor ttl(long seconds) {
            this.ttl = seconds;
            return this;
        }

        public Editor putString(String name, String value) {
            bundle.putString(name, value);
            return this;
        }

        public Editor putInt(String name, int value) {
            bundle.putInt(name, value);
            return this;
        }

        public void commit() {
            synchronized (INSTANCE) {
                INSTANCE.states.put(key, bundle);
                INSTANCE.expiries.put(key, SystemClock.elapsedRealtime() + ttl * 1000);
            }
        }
    }
}

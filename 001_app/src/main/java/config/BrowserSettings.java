package config;

import android.content.SharedPreferences;

import app.script.LocalScriptStore;
import repository.AppRepository;

/**
 * The browser's page settings, kept in the app's settings store, and the store of the page
 * scripts.
 */
public class BrowserSettings {
    private final SharedPreferences prefs;

    public BrowserSettings(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public float getReadAloudSpeed() {
        return prefs.getFloat("read_aloud_speed", 1f);
    }

    public void setReadAloudSpeed(float speed) {
        prefs.edit().putFloat("read_aloud_speed", speed).apply();
    }

    /**
     * The reader's accent colour; 0 for none.
     */
    public int getReadModeColor() {
        return prefs.getInt("read_mode_color", 0);
    }

    public int getReadModeSaturation() {
        return prefs.getInt("read_mode_saturation", 40);
    }

    /**
     * The reader's own CSS, added after the reader's base style.
     */
    public String getReadModeStyle() {
        return prefs.getString("read_mode_style", "");
    }

    public void setReadModeStyle(String style) {
        prefs.edit().putString("read_mode_style", style).apply();
    }

    public LocalScriptStore getScriptStore() {
        return AppRepository.getInstance().getScriptStore();
    }
}

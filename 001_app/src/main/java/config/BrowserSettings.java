package config;

import app.script.SettingsStore;

/**
 * The browser's settings that pages use: for now the store of the built-in page scripts.
 */
public class BrowserSettings {
    private final SettingsStore scriptStore;

    public BrowserSettings(SettingsStore scriptStore) {
        this.scriptStore = scriptStore;
    }

    public SettingsStore getScriptStore() {
        return scriptStore;
    }
}

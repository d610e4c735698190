/*
 * Static access point that returns the lazily created shared DefaultAppSettings as an AppSettings.
 */
package app.features;

/**
 * 应用配置提供类
 */
public abstract class SettingsProvider {
    public static AppSettings getSettings() {
        return DefaultAppSettings.getInstance();
    }
}

/*
 * Keeps a lazily created shared instance and returns BrowserSettings by calling
 * AppRepository.getSettings() on every getService call, with no caching of its own.
 */
package mark.via.browser;

import config.BrowserSettings;

import repository.AppRepository;

public class ServiceHolder {
    public static ServiceHolder instance;

    public static ServiceHolder getInstance() {
        if (instance == null) {
            instance = new ServiceHolder();
        }
        return instance;
    }

    public static BrowserSettings getService() {
        return getInstance().loadSettings();
    }

    public final BrowserSettings loadSettings() {
        return AppRepository.getSettings();
    }
}

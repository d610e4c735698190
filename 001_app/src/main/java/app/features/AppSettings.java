/*
 * Read-only view of app settings: feature flags, two search engine keys, a set of short-named
 * string values, and four host-list membership tests that each take a URL.
 */
package app.features;

/**
 * 应用配置接口
 */
public interface AppSettings {
    FeatureFlags getFeatures();

    String getGlobalSearchEngineKey();

    String getSearchEngineKey();

    String getBd();

    String getSg();

    String getSm();

    String getTt();

    String getHs();

    String getBn();

    String getGg();

    String getYh();

    String getMt();

    boolean isLeftWhitelisted(String url);

    boolean isReadWhitelisted(String url);

    boolean isSkipWhitelisted(String url);

    boolean isDeleteWhitelisted(String url);
}

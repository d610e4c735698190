package app.features;

/**
 * 应用配置接口
 */
public interface AppSettings {
    /**
     * Getters return whatever the last load set; they may be null when no default exists.
     */
    FeatureFlags getFeatures();

    String getGlobalSearchEngineKey();

    String getSearchEngineKey();

    String getBaiduParams();

    String getSogouParams();

    String getShenmaParams();

    String getToutiaoParams();

    String getHaosouParams();

    String getBingParams();

    String getGoogleParams();

    String getYahooParams();

    String getMetasoParams();

    boolean isLeftWhitelisted(String url);

    boolean isReadWhitelisted(String url);

    boolean isSkipWhitelisted(String url);

    boolean isDeleteWhitelisted(String url);
}

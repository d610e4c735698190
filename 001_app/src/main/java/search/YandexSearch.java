/*
 * Fixed Yandex prefixes: the desktop search path for getQueryUrl and the touch path for getUrl; no
 * setting is read.
 */
package search;

public class YandexSearch implements SearchEngine {

    @Override
    public String getQueryUrl() {
        return "https://yandex.com/search/?text=";
    }

    @Override
    public String getName() {
        return "yandex";
    }

    @Override
    public String getUrl() {
        return "https://yandex.com/search/touch/?text=";
    }
}

/*
 * Static helpers for the suggestion providers: merging result lists, redirecting request URLs to a
 * configured server, and fetching a URL's body as text. fetchText rebases its URL first, so the
 * system property affects every fetch.
 */
package app.suggest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import logging.Logger;

public class SuggestionUtils {
    @SafeVarargs
    public static List<SearchSuggestion> merge(List<SearchSuggestion>... values) {
        List<SearchSuggestion> suggestions = null;
        for (List<SearchSuggestion> suggestion : values) {
            if (suggestion == null || suggestion.size() == 0) {
                continue;
            } else if (suggestions == null) {
                suggestions = suggestion;
            } else {
                suggestions.addAll(suggestion);
            }
        }
        return suggestions;
    }

    /**
     * The setting "suggest.server" (a system property, e.g. http://127.0.0.1:8080) sends the
     * providers' requests to that server, keeping each URL's path and query.
     */
    public static String rebase(String url) {
        String server = System.getProperty("suggest.server");
        // The path starts at the first slash after the scheme separator; without a separator the
        // search starts at index 2, and a URL with no such slash comes back unchanged.
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server == null || server.isEmpty() || path < 0 ? url : server + url.substring(path);
    }

    public static String fetchText(String urls, String charset) {
        if (urls == null || urls.isEmpty()) return null;

        if (charset == null || charset.isEmpty()) {
            charset = "UTF-8";
        }

        StringBuilder builder = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(rebase(urls));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.connect();
            // Any non-200 response leaves the builder null, so the method returns null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                builder = new StringBuilder();
                InputStreamReader reader = new InputStreamReader(connection.getInputStream(), charset);
                BufferedReader bufferedReader = new BufferedReader(reader);
                String _line;
                while (null != (_line = bufferedReader.readLine())) {
                    // Lines are trimmed and joined with no separator, so line breaks are lost.
                    builder.append(_line.trim());
                }
                bufferedReader.close();
                reader.close();
            }
        } catch (Exception e) {
            // Any failure, including a 3000 ms connect or read timeout, yields null.
            builder = null;
            Logger.error(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return builder != null ? builder.toString() : null;
    }

}

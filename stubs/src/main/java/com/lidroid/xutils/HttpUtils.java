// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves; written from its callers
// (002_elfin BaseLog), with only the members they use.
package com.lidroid.xutils;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    /** Sends the request on a background thread; the only caller passes a null callBack, so the result goes unread. */
    public void send(HttpRequest.HttpMethod method, String url, RequestParams params, Object callBack) {
        String query = params == null ? "" : params.getQueryString();
        String target = query.isEmpty() ? url : url + (url.indexOf('?') < 0 ? '?' : '&') + query;
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                conn.setRequestMethod(method.name());
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                    if (in != null) in.readAllBytes();
                } finally {
                    conn.disconnect();
                }
            } catch (IOException ignored) {
                // no callback to report to
            }
        }, "HttpUtils").start();
    }
}

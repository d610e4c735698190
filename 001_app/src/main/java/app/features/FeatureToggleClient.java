/*
 * Fetches the feature toggle list from a remote endpoint and caches it on disk. fetchToggles reads
 * cached JSON from a "features" file in cacheDir; only when that cache parses to nothing or the
 * last successful fetch is over a minute old does it POST the user id to url. A 200 response is
 * parsed, written back to the file and timestamped in AppPrefs, and any other result falls back to
 * the cached list. The user id is created once and persisted in the same AppPrefs under "uid", and
 * each network attempt reports its outcome to SyncStatus.
 */
package app.features;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import http.HttpResult;

import app.util.BuildInfo;
import app.util.FileStore;

import logging.Logger;

import sync.SyncStatus;

import prefs.AppPrefs;

/**
 * 刷新特性开关
 */
public class FeatureToggleClient {
    public final String url;
    public final String authToken;
    public final AppPrefs store;
    public final String cacheDir;
    /**
     * In-memory copy of the stored user id, filled on first use by getOrCreateUid.
     */
    public String cachedUid;

    public FeatureToggleClient(String url, String authToken, AppPrefs store, String cacheDir) {
        this.url = url;
        this.authToken = authToken;
        this.store = store;
        this.cacheDir = cacheDir;
    }


    /**
     * 缓存一分钟内有效，过期后重新拉取
     */
    public List<FeatureToggle> fetchToggles() {
        // If the put fails the error is only logged and the request goes out without a userId.
        JSONObject json = new JSONObject();
        try {
            json.put("userId", getOrCreateUid());
        } catch (JSONException e) {
            Logger.error(e);
        }

        File cacheFile = new File(cacheDir, "features");
        List<FeatureToggle> toggles = new ArrayList<>();
        String cachedKeys = FileStore.readText(cacheFile);
        List<FeatureToggle> cachedToggles = parseToggles(cachedKeys);
        // Example: after a successful fetch at 1,000,000 ms the cache serves calls until the clock
        // passes 1,060,000 ms. With no fetch ever stored the timestamp is 0, so a fetch happens,
        // and an empty cache forces a fetch even inside the minute.
        if (cachedToggles.isEmpty()
                || System.currentTimeMillis() > (getLastFetched()
                + 60000L)) {
            HttpResult<Integer, String> httpResult = postToggleRequest(json);
            // Only exactly 200 counts as success; HttpURLConnection.getInputStream throws for
            // error statuses, so those usually arrive here as code 10 from postToggleRequest's
            // catch block.
            if (httpResult.code == 200) {
                Logger.debug("fetch done.");
                toggles.addAll(parseToggles(httpResult.body));
                // The raw body is cached even when it parses to no toggles, and the empty parse
                // then triggers a fresh fetch on the next call.
                FileStore.writeText(cacheFile, httpResult.body);
                setLastFetched(System.currentTimeMillis());
                SyncStatus.getInstance().setSuccess(true);
            } else {
                Logger.debug("fetch response error, code: %d, message: %s", httpResult.code, httpResult.body);
                toggles.addAll(cachedToggles);
                SyncStatus.getInstance().setSuccess(false);
            }
        } else {
            toggles.addAll(cachedToggles);
        }
        return toggles;
    }

    /**
     * Returns 0 when no successful fetch has been stored.
     */
    public final long getLastFetched() {
        return store.getLong("last_fetched",
                0L
        );
    }

    /**
     * Looks in memory first, then in AppPrefs, and only then generates a new id, so the same id is
     * reused across calls and across launches.
     */
    public final String getOrCreateUid() {
        if (cachedUid == null || cachedUid.isEmpty()) {
            cachedUid = store.getString("uid", null);
            if (cachedUid == null || cachedUid.isEmpty()) {
                // A random UUID without dashes gives 32 upper-case hex characters, followed by the
                // BuildInfo suffix.
                cachedUid = UUID
                        .randomUUID()
                        .toString()
                        .replace("-", "")
                        .toUpperCase(Locale.ROOT) + BuildInfo.getSuffix();
                store.putString("uid", cachedUid
                );
            }
        }
        return cachedUid;
    }

    public final List<FeatureToggle> parseToggles(String payload) {
        return FeatureToggleParser.parseToggles(payload);
    }

    /**
     * Sends body as JSON with the stored auth token and returns the status code with the response
     * text, whose lines are joined without separators. A null body is sent as "{}".
     */
    public final HttpResult<Integer, String> postToggleRequest(JSONObject body) {
        try {
            if (body == null) {
                body = new JSONObject();
            }

            String requestBody = body.toString();
            URL url = new URL(this.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", authToken);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537" +
                    ".36 (KHTML, like Gecko) Chrome/90.0.4430.91 Mobile Safari/537.36 Via/7.4.1");

            try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
                wr.writeBytes(requestBody);
                wr.flush();
            }

            // The status is read before the body so it is kept even though reading the stream may
            // then throw.
            int httpResponseCode = connection.getResponseCode();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                StringBuilder content = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()
                ) != null) {
                    content.append(inputLine);
                }
                return HttpResult.of(httpResponseCode, content.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Logger.error(e);
            // Code 10 marks a local I/O failure, with the exception message as the body; callers
            // treat it like any other non-200 result.
            return HttpResult.of(10, e.getMessage());
        }
    }

    public void setLastFetched(long time) {
        this.store.putLong("last_fetched", time
        );
    }
}

/*
 * Keeps the chat provider configs as one JSON array in a file. Each insert, update or delete reads
 * the whole file into a list, changes the list and rewrites the whole file, and synchronized
 * methods keep these steps from interleaving within one instance. chat runs the HTTP request on
 * TaskExecutor and hands the result to the callback. The running field lets cancel reach the open
 * connection from another thread.
 */
package llm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import executor.TaskExecutor;

/**
 * The chat provider configs, kept in one JSON file, and the chat requests sent to a provider's
 * OpenAI-style endpoint {baseUrl}/chat/completions.
 */
public class ProviderRepository {
    /**
     * The JSON array file. If the file does not exist, there are no configs.
     */
    private final File file;
    /**
     * Volatile so that cancel, called on another thread, sees the connection set by the background
     * send.
     */
    private volatile HttpURLConnection running;

    public ProviderRepository(File file) {
        this.file = file;
    }

    /**
     * Returns a freshly parsed list on each call, so editing a returned config changes nothing
     * until update is called. If parsing fails partway, the entries read before the failure are
     * still returned.
     */
    public synchronized List<ProviderConfig> list() {
        List<ProviderConfig> result = new ArrayList<>();
        load(result);
        return result;
    }

    /**
     * Returns true with nothing added when the file is absent, and false after logging a read or
     * parse error. insert, update and delete stop on false, so an unreadable file is not
     * overwritten with a partial list.
     */
    private boolean load(List<ProviderConfig> result) {
        try {
            if (!file.exists()) return true;
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                result.add(fromJson(array.getJSONObject(i)));
            }
            return true;
        } catch (IOException | JSONException e) {
            logging.Logger.error(e);
            return false;
        }
    }

    /**
     * A linear scan over a fresh read of the file. Returns null when no config has this id.
     */
    public synchronized ProviderConfig get(String id) {
        for (ProviderConfig config : list()) {
            if (config.getId().equals(id)) return config;
        }
        return null;
    }

    /**
     * A duplicate id returns false without writing. Otherwise the new recordId is the largest
     * stored one plus 1: stored 1 and 4 give 5, and an empty file gives 1.
     */
    public synchronized boolean insert(ProviderConfig config) {
        List<ProviderConfig> all = new ArrayList<>();
        if (!load(all)) return false;
        long recordId = 0;
        for (ProviderConfig c : all) {
            if (c.getId().equals(config.getId())) return false;
            recordId = Math.max(recordId, c.getRecordId());
        }
        config.setRecordId(recordId + 1);
        all.add(config);
        return write(all);
    }

    /**
     * Replaces the whole entry with the given config, after forcing its id to the key. The stored
     * recordId and timestamps are those of the new config, not the old entry. Returns false when
     * the id is missing.
     */
    public synchronized boolean update(String id, ProviderConfig config) {
        List<ProviderConfig> all = new ArrayList<>();
        if (!load(all)) return false;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getId().equals(id)) {
                config.setId(id);
                all.set(i, config);
                return write(all);
            }
        }
        return false;
    }

    public synchronized boolean delete(String id) {
        List<ProviderConfig> all = new ArrayList<>();
        // Short-circuits: a failed read or a removal that matched nothing returns false without
        // writing.
        return load(all) && all.removeIf(c -> c.getId().equals(id)) && write(all);
    }

    /**
     * Rewrites the whole file, creating the parent directories first if needed.
     */
    private boolean write(List<ProviderConfig> all) {
        try {
            JSONArray array = new JSONArray();
            for (ProviderConfig c : all) array.put(toJson(c));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            logging.Logger.error(e);
            return false;
        }
    }

    private static JSONObject toJson(ProviderConfig c) throws JSONException {
        return new JSONObject().put("id", c.getId()).put("recordId", c.getRecordId()).put("name", c.getName())
                .put("baseUrl", c.getBaseUrl()).put("apiKey", c.getApiKey()).put("models", new JSONArray(c.getModels()))
                .put("createdAt", c.getCreatedAt()).put("updatedAt", c.getUpdatedAt());
    }

    /**
     * A missing "id" makes getString throw, which fails the whole load. Other keys are optional:
     * missing strings become "", missing numbers 0, and a missing models array gives an empty
     * list.
     */
    private static ProviderConfig fromJson(JSONObject o) throws JSONException {
        ProviderConfig c = new ProviderConfig();
        c.setId(o.getString("id"));
        c.setRecordId(o.optLong("recordId"));
        c.setName(o.optString("name"));
        c.setBaseUrl(o.optString("baseUrl"));
        c.setApiKey(o.optString("apiKey"));
        List<String> models = new ArrayList<>();
        JSONArray array = o.optJSONArray("models");
        for (int i = 0; array != null && i < array.length(); i++) models.add(array.getString(i));
        c.setModels(models);
        c.setCreatedAt(o.optLong("createdAt"));
        c.setUpdatedAt(o.optLong("updatedAt"));
        return c;
    }

    /** Sends the messages to the provider in the background; the callback gets one result. */
    public void chat(List messages, ProviderConfig config, String model, ChatCallback callback) {
        // The callback runs on the executor's thread, not the caller's. send turns I/O, JSON and
        // runtime failures into an error result instead of throwing.
        TaskExecutor.execute(() -> callback.onResult(send(messages, config, model)));
    }

    /** Stops the request that is running, if any. */
    public void cancel() {
        // Takes the connection and clears the field before disconnecting. The request's own
        // finally block disconnects the same connection as well.
        HttpURLConnection connection = running;
        running = null;
        if (connection != null) connection.disconnect();
    }

    private ChatResult send(List<ChatMessage> messages, ProviderConfig config, String model) {
        HttpURLConnection connection = null;
        try {
            String base = config.getBaseUrl().trim();
            if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            String endpoint = base.endsWith("/chat/completions") ? base : base + "/chat/completions";
            JSONArray array = new JSONArray();
            for (ChatMessage m : messages) array.put(new JSONObject().put("role", m.role).put("content", m.content));
            // Builds the request body as {"model": model, "messages": [{"role": ..., "content":
            // ...}, ...]}, in list order.
            byte[] body = new JSONObject().put("model", model).put("messages", array).toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            // Published before the request is sent, so cancel can reach a request that is still
            // connecting or waiting.
            running = connection;
            // Allows 15 s to connect and 60 s between reads of the answer.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + config.getApiKey());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Sends the request and waits for the status line.
            int code = connection.getResponseCode();
            // Below 400 the body comes from the input stream, otherwise from the error stream. The
            // error stream may be null, which read turns into "".
            String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (code >= 400) {
                String message = "HTTP " + code;
                try {
                    // Tries the {"error":{"message":...}} shape first, so a 401 reads "HTTP 401:
                    // <message>". Otherwise any non-empty body is appended as raw text, and an
                    // empty one leaves just "HTTP 401".
                    message += ": " + new JSONObject(text).getJSONObject("error").getString("message");
                } catch (JSONException e) {
                    if (!text.isEmpty()) message += ": " + text;
                }
                return new ChatResult(null, message);
            }
            // Takes the first choice's message content; a missing content becomes "" through
            // optString. A missing or empty choices array throws JSONException and ends as an
            // error result.
            JSONObject reply = new JSONObject(text);
            return new ChatResult(reply.getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").optString("content"), null);
        } catch (IOException | JSONException | RuntimeException e) {
            // The error text is the exception's class name and message.
            return new ChatResult(null, e.toString());
        } finally {
            // Runs on success, on failure and on an early return alike.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. A null stream gives "".
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}

/*
 * Stand-in for a chat provider (an OpenAI-style chat completions server), which can't be had here.
 * It is not a provider's code: a JDK HttpServer on 127.0.0.1 that takes POST .../chat/completions
 * with {"model","messages":[{"role","content"}]} and a "Authorization: Bearer <key>" header, and
 * answers {"choices":[{"message":{"role":"assistant","content":...}}]} made from the request: for
 * "Say 'x'" it says x, otherwise it repeats the last message, prefixed with the model's name.
 * A missing key gets 401 with {"error":{"message":...}}. The app's provider base URL points at it.
 * Run: java stubs.chat.ChatServer [port]
 */
package stubs.chat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer {
    private static final Pattern FIELD = Pattern.compile("\"(model|content)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern SAY = Pattern.compile("(?i)say\\s+'(.*)'");
    private final HttpServer server;

    public ChatServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give the app, e.g. http://127.0.0.1:41234/v1 */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!ex.getRequestURI().getPath().endsWith("/chat/completions") || !"POST".equals(ex.getRequestMethod())) {
            send(ex, 404, error("No such endpoint: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath()));
        } else if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
            send(ex, 401, error("Missing API key"));
        } else {
            String model = null;
            String last = null;
            Matcher m = FIELD.matcher(request);
            while (m.find()) {
                String value = unescape(m.group(2));
                if (m.group(1).equals("model")) model = value;
                else last = value;
            }
            if (model == null || last == null) {
                send(ex, 400, error("The request needs a model and a message"));
                return;
            }
            Matcher say = SAY.matcher(last.trim());
            String answer = model + ": " + (say.matches() ? say.group(1) : last);
            // Any model name is accepted and echoed. The reply also has no id, created time or
            // usage, which a real chat completions reply includes.
            send(ex, 200, "{\"object\":\"chat.completion\",\"model\":\"" + escape(model) + "\",\"choices\":[{\"index\":0,"
                    + "\"message\":{\"role\":\"assistant\",\"content\":\"" + escape(answer) + "\"},\"finish_reason\":\"stop\"}]}");
        }
    }

    private static String error(String message) {
        return "{\"error\":{\"message\":\"" + escape(message) + "\"}}";
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                b.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: b.append(n);
            }
        }
        return b.toString();
    }

    public static void main(String[] args) throws IOException {
        ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Chat provider stand-in at " + server.baseUrl());
    }
}

/*
 * Stand-in for the app config server (it can't be had here): on 127.0.0.1 it answers each POST to
 * /api/frontend carrying a {"userId": ...} body with the feature toggle JSON
 * ({"toggles":[{name,enabled,variant:{name,enabled,payload:{value}}}]}) read from a file at that
 * moment. Point the app at it with the "config_url" setting.
 * Run: java stubs.features.FeatureToggleServer toggles.json [port]
 */
package stubs.features;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class FeatureToggleServer {
    public static final String PATH = "/api/frontend";

    private final Path togglesFile;
    private HttpServer server;

    public FeatureToggleServer(Path togglesFile) {
        this.togglesFile = togglesFile;
    }

    /**
     * Starts serving; port 0 picks a free port. Returns the URL to put in the setting.
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{}");
            } else if (!body.contains("\"userId\"")) {
                reply(exchange, 400, "{}");
            } else {
                reply(exchange, 200, Files.readString(togglesFile, StandardCharsets.UTF_8));
            }
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        FeatureToggleServer server = new FeatureToggleServer(Paths.get(args[0]));
        System.out.println(server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
    }
}

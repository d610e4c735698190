/*
 * Runs a JDK HTTP server on the loopback address for tests. Request paths are looked up in files,
 * and every request is counted in hits. script builds userscript text to serve or store. Close the
 * server after use, as try-with-resources does.
 */
package app.script;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Serves test scripts and resources from 127.0.0.1; unknown paths give 404. */
public class ScriptServer implements AutoCloseable {
    public final Map<String, String> files = new ConcurrentHashMap<>();
    public final AtomicInteger hits = new AtomicInteger();
    private final HttpServer server;

    public ScriptServer() throws IOException {
        // Port 0 picks a free port, and url() reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends the 404 with no body, while a 200 sends the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static String script(String name, String version, String rules) {
        // Each rules line must end in a newline, because the rules sit right before the closing
        // header tag.
        return "// ==UserScript==\n// @name " + name + "\n// @namespace t\n// @version " + version + "\n" + rules
                + "// ==/UserScript==\nwindow.ran_" + name + "=1;\n";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

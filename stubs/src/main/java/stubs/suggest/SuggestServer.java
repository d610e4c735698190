/*
 * Stand-in for the search suggestion servers (Google toolbar XML, Baidu JSONP, 360 JSON, Sogou
 * JSONP), which can't be had here. It is not their code: a JDK HttpServer on 127.0.0.1 that
 * answers each provider's path in that provider's format, with suggestions made from the words
 * of the query it gets. The app is pointed at it by the "suggest.server" system property.
 * Run: java stubs.suggest.SuggestServer [port]
 */
package stubs.suggest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SuggestServer {
    private final HttpServer server;
    /** Requests answered, for callers that check what reached the server. */
    public volatile int requests;

    public SuggestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/complete/search", ex -> reply(ex, "q", StandardCharsets.UTF_8, SuggestServer::google));
        server.createContext("/su", ex -> reply(ex, "wd", Charset.forName("GB2312"), SuggestServer::baidu));
        server.createContext("/suggest", ex -> reply(ex, "word", StandardCharsets.UTF_8, SuggestServer::so360));
        server.createContext("/suggnew/ajajjson", ex -> reply(ex, "key", Charset.forName("GBK"), SuggestServer::sogou));
        server.start();
    }

    /** The base URL to give the app, e.g. http://127.0.0.1:41234 */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The query itself, each of its words, and its words in reverse order. */
    static List<String> suggestionsFor(String query) {
        Set<String> out = new LinkedHashSet<>();
        String q = query.trim();
        if (q.isEmpty()) return new ArrayList<>();
        out.add(q);
        String[] words = q.split("\\s+");
        StringBuilder reversed = new StringBuilder();
        for (int i = words.length - 1; i >= 0; i--) {
            out.add(words[i]);
            reversed.append(reversed.length() > 0 ? " " : "").append(words[i]);
        }
        out.add(reversed.toString());
        return new ArrayList<>(out);
    }

    interface Format {
        String render(String query, List<String> items);
    }

    private void reply(HttpExchange ex, String param, Charset charset, Format format) throws IOException {
        requests++;
        String query = "";
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.startsWith(param + "=")) {
                    query = URLDecoder.decode(pair.substring(param.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        byte[] body = format.render(query, suggestionsFor(query)).getBytes(charset);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=" + charset.name());
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String xmlAttr(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    static String google(String query, List<String> items) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
        for (String s : items) {
            sb.append("<CompleteSuggestion><suggestion data=\"").append(xmlAttr(s)).append("\"/></CompleteSuggestion>");
        }
        return sb.append("</toplevel>").toString();
    }

    static String jsonArray(List<String> items) {
        StringBuilder sb = new StringBuilder("[");
        for (String s : items) sb.append(sb.length() > 1 ? "," : "").append(quote(s));
        return sb.append("]").toString();
    }

    static String baidu(String query, List<String> items) {
        return "suggestion({q:" + quote(query) + ",p:false,s:" + jsonArray(items) + "});";
    }

    static String so360(String query, List<String> items) {
        StringBuilder sb = new StringBuilder("{\"query\":" + quote(query) + ",\"result\":[");
        for (int i = 0; i < items.size(); i++) {
            sb.append(i > 0 ? "," : "").append("{\"word\":").append(quote(items.get(i))).append("}");
        }
        return sb.append("]}").toString();
    }

    static String sogou(String query, List<String> items) {
        return "window.sogou.sug([" + quote(query) + "," + jsonArray(items) + "],-1);";
    }

    public static void main(String[] args) throws IOException {
        SuggestServer s = new SuggestServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }
}

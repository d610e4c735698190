package com.zalrezo.elfin.example;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.zalrezo.elfin.constant.BuildConfig;
import com.zalrezo.elfin.log.engine.BaseLog;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Example caller of the library: a BaseLog that sends one JSON log to a server on this machine.
 * BaseLog logs through android.util.Log, so it runs under Robolectric: ElfinTest runs it.
 */
public class LogExample extends BaseLog {

    private final String authority;
    private final String path;
    private final String json;

    public LogExample(Context context, String authority, String path, String json) {
        super(context);
        this.authority = authority;
        this.path = path;
        this.json = json;
    }

    @Override
    protected void initUrl() {
        urlApi = BuildConfig.getBuilder(authority, path).build().toString();
    }

    @Override
    protected String generateLog() {
        return json;
    }

    /**
     * Starts a server on 127.0.0.1, commits json to its /api/path, prints and returns what the server
     * received ("GET /api/path name=value ...", each pair decoded), or null when nothing came within 10 s.
     */
    public static String run(Context context, String path, String json) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        server.createContext("/", exchange -> {
            StringBuilder line = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                line.append(' ').append(URLDecoder.decode(pair, StandardCharsets.UTF_8));
            }
            received.add(line.toString());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            new LogExample(context, "127.0.0.1:" + server.getAddress().getPort(), path, json).commit();
            String line = received.poll(10, TimeUnit.SECONDS);
            System.out.println("server received: " + line);
            return line;
        } finally {
            server.stop(0);
        }
    }
}

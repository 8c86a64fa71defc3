// Stand-in for YouTube's upload endpoint, run on this machine (the setting youtube_upload_url points here):
// a small HTTP server that takes a POST with a Bearer token, stores the request body as it came in a folder,
// and answers with the new video's id as the Data API does. Standalone: java com.google.youtube.LocalUploadServer <port> <dir>
package com.google.youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class LocalUploadServer {
    private final HttpServer mServer;
    private final File mDir;
    private final AtomicInteger mCount = new AtomicInteger();

    public LocalUploadServer(int port, File dir) throws IOException {
        mDir = dir;
        mDir.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The stored body of upload number n (1, 2, ...). */
    public File upload(int n) {
        return new File(mDir, "video" + n);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String answer;
        int code;
        if (!"POST".equals(exchange.getRequestMethod()) || auth == null || !auth.startsWith("Bearer ")) {
            code = 401;
            answer = "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}";
        } else {
            int n = mCount.incrementAndGet();
            try (InputStream in = exchange.getRequestBody()) {
                Files.copy(in, upload(n).toPath());
            }
            code = 200;
            answer = "{\"kind\":\"youtube#video\",\"id\":\"video" + n + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new LocalUploadServer(Integer.parseInt(args[0]), new File(args[1]));
    }
}

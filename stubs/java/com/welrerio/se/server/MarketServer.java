/*
 * Stand-in for the market's resource server: a small static file server over a folder of market
 * data (object and theme lists, preview images, zips). It answers application/octet-stream and
 * honours "Range: bytes=N-". By hand: java -cp target/classes com.welrerio.se.server.MarketServer FOLDER PORT
 */
package com.welrerio.se.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;

public class MarketServer {
    private final HttpServer mServer;
    private final File mRoot;

    public MarketServer(File root, int port) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::serve);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(mRoot, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (start > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, length - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        MarketServer server = new MarketServer(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.out.println("Market server on http://127.0.0.1:" + args[1] + "/ over " + args[0]);
    }
}

/*
 * Stand-in for the market's resource server: a small static file server over a folder of market
 * data (object and theme lists, preview images, zips). It answers application/octet-stream and
 * honours "Range: bytes=N-". setRate slows it down to a given number of bytes a second, as a slow
 * network would. By hand: java -cp target/classes com.welrerio.se.server.MarketServer FOLDER PORT [RATE]
 */
package com.welrerio.se.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class MarketServer {
    private final HttpServer mServer;
    private final File mRoot;
    private volatile int mRate;

    public MarketServer(File root, int port) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::serve);
        mServer.setExecutor(Executors.newCachedThreadPool());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Bytes a second that a body is sent at; 0 for as fast as it goes. */
    public void setRate(int bytesPerSecond) {
        mRate = bytesPerSecond;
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
            int rate = mRate;
            byte[] buffer = new byte[rate > 0 ? 256 : 4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (rate > 0) {
                    out.flush();
                    try {
                        Thread.sleep(read * 1000L / rate);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        MarketServer server = new MarketServer(new File(args[0]), Integer.parseInt(args[1]));
        if (args.length > 2) {
            server.setRate(Integer.parseInt(args[2]));
        }
        server.start();
        System.out.println("Market server on http://127.0.0.1:" + args[1] + "/ over " + args[0]);
    }
}

package com.teldelor.familia;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The tests' family server on 127.0.0.1: keeps each request and answers what a test set for its path. */
class FakeFamilyServer implements AutoCloseable {
    final BlockingQueue<String[]> recebidos = new LinkedBlockingQueue<>();
    final Map<String, Object[]> respostas = new ConcurrentHashMap<>();
    /** Replies wait until this opens; a test sets a closed one to hold them. */
    volatile CountDownLatch segurar = new CountDownLatch(0);
    private final HttpServer server;

    FakeFamilyServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            recebidos.add(new String[]{path, body});
            try { segurar.await(); } catch (InterruptedException e) { throw new java.io.IOException(e); }
            Object[] r = respostas.getOrDefault(path, new Object[]{200, "{}"});
            byte[] out = ((String) r[1]).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders((Integer) r[0], out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void responder(String path, int code, String body) {
        respostas.put(path, new Object[]{code, body});
    }

    /** Body of the next request to path, skipping others; null if none comes in 10 s. */
    String proximo(String path) throws InterruptedException {
        long fim = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        String[] r;
        while ((r = recebidos.poll(fim - System.nanoTime(), TimeUnit.NANOSECONDS)) != null) {
            if (r[0].equals(path)) return r[1];
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

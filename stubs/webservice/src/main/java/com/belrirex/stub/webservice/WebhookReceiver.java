/*
 * Stand-in for a Discord webhook receiver (https://discord.com/api/webhooks/...): plain HTTP on a loopback port.
 * Each POST body is printed and recorded, and answered 204 as Discord does; a test can queue failure answers
 * (for example 429 with Retry-After, as Discord's rate limit sends) for the next requests.
 */
package com.belrirex.stub.webservice;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * Records each POST body and its path under a lock that await waits on; queued failures are taken
 * one per POST, ahead of recording.
 */
final class WebhookReceiver {

    private record Received(String path, String body) { }

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();
    private final Queue<int[]> failures = new ConcurrentLinkedQueue<>();

    WebhookReceiver(int port, Executor executor) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            // Every method but POST gets 405 here, GET included, while Discord answers a GET on a
            // webhook URL with the webhook object.
            if (!exchange.getRequestMethod().equals("POST")) {
                WebServices.send(exchange, 405, WebServices.error("405: Method Not Allowed"));
                return;
            }
            String body = WebServices.body(exchange);
            int[] failure = failures.poll();
            if (failure != null) {
                JsonObject answer = new JsonObject();
                answer.addProperty("message", failure[0] == 429 ? "You are being rate limited." : "Failure " + failure[0]);
                answer.addProperty("retry_after", failure[1]);
                answer.addProperty("global", false);
                exchange.getResponseHeaders().set("Retry-After", String.valueOf(failure[1]));
                System.out.println("[webhook] " + path + " answered " + failure[0] + " (Retry-After " + failure[1] + "s)");
                WebServices.send(exchange, failure[0], answer);
                return;
            }
            synchronized (received) {
                received.add(new Received(path, body));
                received.notifyAll();
            }
            System.out.println("[webhook] " + path + " " + body);
            // Always 204, even with ?wait=true, where Discord answers 200 with the created
            // message; bodies are never checked, as Discord does.
            exchange.sendResponseHeaders(204, -1);
        } finally {
            exchange.close();
        }
    }

    String url(String channel) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/webhook" + channel;
    }

    List<String> bodies(String path) {
        synchronized (received) {
            return received.stream().filter(r -> path == null || r.path().equals(path)).map(Received::body).toList();
        }
    }

    List<String> await(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (received.size() < count && System.currentTimeMillis() < end) {
                received.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        return bodies(null);
    }

    void clear() {
        synchronized (received) {
            received.clear();
        }
    }

    void failNext(int status, int retryAfterSeconds) {
        failures.add(new int[] {status, retryAfterSeconds});
    }

    void stop() {
        server.stop(0);
    }
}

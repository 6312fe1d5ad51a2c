/*
 * Checks that stopping the server still delivers Discord webhook messages queued behind the rate
 * limit. A local HttpServer on an ephemeral port receives the webhook posts and counts them, and
 * the host is started with that URL. One player files eight reports in quick succession, then the
 * server stops, and the count is checked afterwards.
 */
package com.belrirex.neoforge;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertTrue;

class NeoForgeShutdownTest {
    @TempDir
    Path dir;

    /** Webhooks still waiting for the rate limit (2 a second after a burst of 5) are delivered before the stop ends. */
    @Test
    void stopDeliversQueuedWebhooks() throws Exception {
        AtomicInteger received = new AtomicInteger();
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Drains the body and answers 204 with no content, so each delivery completes and is
        // counted once.
        receiver.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            received.incrementAndGet();
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        try {
            NeoForgeHost host = NeoForgeHost.start(dir, "discord-webhook.enabled", true,
                    "discord-webhook.url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook",
                    "reports.cooldown-seconds", 0);
            host.server.join("Teller", "198.51.100.90", false);
            for (int i = 0; i < 8; i++) {
                host.server.as("Teller", "report Someone reason " + i);
            }
            host.server.stop();
            // At least seven of the eight must arrive, more than a burst of five can send at once,
            // so the queued ones must have been flushed by stop.
            assertTrue(received.get() >= 7, "delivered before stop: " + received.get());
        } finally {
            receiver.stop(0);
        }
    }
}

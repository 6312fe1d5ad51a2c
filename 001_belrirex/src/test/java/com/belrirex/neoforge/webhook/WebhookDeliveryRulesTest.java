/*
 * Exercises the webhook helpers on their own: which failures the retry handler resends and how
 * long it waits, and how the rate limiter holds back requests after a burst or a Retry-After. It
 * also checks which fields the embed builder leaves out. The embed test writes a config file
 * first, so ConfigManager loads the hidden-IP setting from disk.
 */
package com.belrirex.neoforge.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belrirex.neoforge.config.ConfigManager;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebhookDeliveryRulesTest {

    @Test
    void retriesOnlyTransientFailuresWhileSendsRemain() {
        // With three sends allowed, attempts 0 and 1 may be followed by another and attempt 2 may
        // not; statuses 0, 429 and 5xx are retried, while -1 and 4xx are not.
        WebhookRetryHandler handler = new WebhookRetryHandler(3, 1000, 5000, 2.0);
        for (int status : new int[] {0, 429, 500, 503}) {
            assertTrue(handler.shouldRetry(0, status), "status " + status);
            assertTrue(handler.shouldRetry(1, status), "status " + status);
            assertFalse(handler.shouldRetry(2, status), "third send is the last, status " + status);
        }
        for (int status : new int[] {-1, 400, 401, 404}) {
            assertFalse(handler.shouldRetry(0, status), "status " + status);
        }
    }

    @Test
    void backoffGrowsToTheCapAndRetryAfterWins() {
        WebhookRetryHandler handler = new WebhookRetryHandler(5, 1000, 5000, 2.0);
        // Delay is 1000 × 2 to the attempt: 1000, then 4000 for attempt 2, while the 8000 of
        // attempt 3 is capped at 5000; a Retry-After of 7000 overrides the cap.
        assertEquals(1000, handler.calculateDelay(0, -1));
        assertEquals(4000, handler.calculateDelay(2, -1));
        assertEquals(5000, handler.calculateDelay(3, -1));
        assertEquals(7000, handler.calculateDelay(3, 7000));
    }

    @Test
    void rateLimiterHoldsAfterBurstAndRetryAfter() throws InterruptedException {
        // One token a second, so a pause of the test thread shorter than that cannot refill one.
        WebhookRateLimiter limiter = new WebhookRateLimiter(1, 2);
        limiter.recordRequest();
        assertTrue(limiter.canMakeRequest());
        limiter.recordRequest();
        // Two recorded requests use up the burst of 2, so the next must wait for a token at most
        // one second away.
        assertFalse(limiter.canMakeRequest());
        long delay = limiter.getDelayUntilNextRequest();
        assertTrue(delay > 0 && delay <= 1000, "delay " + delay);

        // The extra 20 ms gives the refill a margin past the reported delay.
        Thread.sleep(delay + 20);
        assertTrue(limiter.canMakeRequest());
        assertEquals(0, limiter.getDelayUntilNextRequest());

        // A Retry-After blocks requests for its whole span even though a token is available.
        limiter.setRetryAfter(5000);
        assertFalse(limiter.canMakeRequest());
        assertTrue(limiter.getDelayUntilNextRequest() > 4000);
    }

    @Test
    void embedHidesConfiguredFieldsAndNeverSendsEmptyValues(@TempDir Path serverDir) {
        // The config file is written before ConfigManager loads, so show-ip false is read from
        // disk.
        FMLPaths.loadAbsolutePaths(serverDir);
        try (CommentedFileConfig file = CommentedFileConfig.builder(FMLPaths.CONFIGDIR.get().resolve("belrirex.toml")).sync().build()) {
            file.set("discord-webhook.data-fields.show-ip", false);
            file.save();
        }
        ConfigManager config = new ConfigManager();
        config.loadConfig();
        WebhookEmbedBuilder builder = new WebhookEmbedBuilder(config);
        JsonObject error = embed(builder, new WebhookPayload(WebhookPayload.EventType.ERROR, "Steve", null, "10.0.0.7", "timeout"));
        // An empty IP string must not become an empty field value, just as the hidden IP field
        // must not appear.
        JsonObject ban = embed(builder, new WebhookPayload(WebhookPayload.EventType.BAN, "Steve", null, "", "Admin", false, 0));

        // 0xE67E22 is the color the ERROR event type gets.
        assertEquals(0xE67E22, error.get("color").getAsInt());
        for (JsonObject embed : new JsonObject[] {error, ban}) {
            for (JsonElement field : embed.getAsJsonArray("fields")) {
                assertNotEquals("IP Address", field.getAsJsonObject().get("name").getAsString());
                assertFalse(field.getAsJsonObject().get("value").getAsString().isEmpty());
            }
        }
    }

    private static JsonObject embed(WebhookEmbedBuilder builder, WebhookPayload payload) {
        return builder.buildPayload(payload).getAsJsonArray("embeds").get(0).getAsJsonObject();
    }
}

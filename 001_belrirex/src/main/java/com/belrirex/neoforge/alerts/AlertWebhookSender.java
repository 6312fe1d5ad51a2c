package com.belrirex.neoforge.alerts;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belrirex.neoforge.config.ConfigManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;

/**
 * Posts moderation alerts as Discord embeds to alerts.discord-webhook.url. Sending is
 * asynchronous, so a slow or unreachable webhook never holds up the command or event that raised
 * the alert. Failures are only logged.
 */
public class AlertWebhookSender {

    private final ConfigManager config;
    private final Logger logger;
    /**
     * HTTP/1.1 is fixed so the client does not try an h2c upgrade on plain-http webhook URLs.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    public AlertWebhookSender(ConfigManager config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    /**
     * Both settings are read on every call, so toggling the webhook or changing its URL applies to
     * the next alert after a reload.
     */
    public void sendAlert(AlertType type, String playerName, String executor, String details) {
        if (!config.isAlertsWebhookEnabled()) return;
        String url = config.getAlertsWebhookUrl();
        if (url == null || url.isEmpty()) return;

        JsonObject embed = new JsonObject();
        embed.addProperty("title", type.getDisplayName());
        embed.addProperty("color", type.getEmbedColor());
        embed.addProperty("timestamp", Instant.now().toString());

        JsonArray fields = new JsonArray();
        fields.add(field("Player", playerName, true));
        fields.add(field("By", executor, true));
        if (details != null && !details.isEmpty()) {
            fields.add(field("Details", details, false));
        }
        embed.add("fields", fields);

        JsonObject footer = new JsonObject();
        footer.addProperty("text", "BelriRex Alerts");
        embed.add("footer", footer);

        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.add("embeds", embeds);

        post(url, body, "alert", logger);
    }

    /**
     * Posts a webhook body asynchronously (alerts here, reports from ReportManager). Failures,
     * including a malformed URL, are only logged, naming the kind of webhook.
     */
    public static void post(String url, JsonObject body, String kind, Logger logger) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "BelriRex-Webhooks")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            CLIENT.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
                if (error != null) {
                    logger.warn("[Webhook] Failed to send {} webhook: {}", kind, error.getMessage());
                } else if (response.statusCode() / 100 != 2) {
                    logger.warn("[Webhook] The {} webhook answered with status {}", kind, response.statusCode());
                }
            });
        } catch (IllegalArgumentException e) {
            // URI.create rejects a malformed URL before anything is sent.
            logger.warn("[Webhook] Invalid {} webhook URL: {}", kind, e.getMessage());
        }
    }

    /**
     * An embed field. Discord rejects empty values and values over 1024 characters, so an empty
     * value reads "Unknown" and a long one is cut.
     */
    public static JsonObject field(String name, String value, boolean inline) {
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        String text = value == null || value.isEmpty() ? "Unknown" : value;
        field.addProperty("value", text.length() > 1024 ? text.substring(0, 1021) + "..." : text);
        field.addProperty("inline", inline);
        return field;
    }
}

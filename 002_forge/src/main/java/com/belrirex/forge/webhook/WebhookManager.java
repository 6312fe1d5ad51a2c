/*
 * Builds Discord-style embed JSON for four login outcomes and POSTs it to the configured webhook
 * URL. Each public method first checks enabled() and its own event toggle on the ConfigManager
 * fetched fresh from the mod, so a reload applies to the next call. embed() makes the base with
 * Player, UUID and IP fields, and withResult appends risk, country and flags. send() wraps the
 * embed as {"embeds":[...]} and queues the POST on one daemon thread. Failures and non-2xx answers
 * become log warnings only, so callers never see them.
 */
package com.belrirex.forge.webhook;

import com.belrirex.forge.BelriRexMod;
import com.belrirex.forge.api.IPCheckResult;
import com.belrirex.forge.config.ConfigManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts Discord webhook embeds for login outcomes. Each send checks the master switch and its own
 * event toggle at call time, so a reload takes effect at once; the POST runs on a background thread.
 */
public class WebhookManager {
    /**
     * RGB colours sent as plain ints; ForgeModTest.webhooksFollowTheirToggles expects the accepted
     * colour as its decimal 3066993.
     */
    private static final int COLOR_DENIED = 0xE74C3C;
    private static final int COLOR_ACCEPTED = 0x2ECC71;
    private static final int COLOR_WHITELISTED = 0x3498DB;
    private static final int COLOR_ERROR = 0xE67E22;

    private final BelriRexMod mod;
    /**
     * A single worker posts messages one at a time in submission order, so a slow endpoint delays
     * later messages rather than running them in parallel. The thread is a daemon so it never
     * keeps the JVM alive at shutdown.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "BelriRex-Webhook");
        thread.setDaemon(true);
        return thread;
    });

    public WebhookManager(BelriRexMod mod) {
        this.mod = mod;
    }

    public void sendWhitelistedWebhook(String playerName, String uuid, String ipAddress) {
        if (enabled() && mod.getConfigManager().shouldWebhookOnWhitelisted()) {
            send(embed("Whitelisted Player Joined", COLOR_WHITELISTED, playerName, uuid, ipAddress));
        }
    }

    public void sendErrorWebhook(String playerName, String uuid, String ipAddress, String error) {
        if (enabled() && mod.getConfigManager().shouldWebhookOnError()) {
            JsonObject embed = embed("IP Check Error", COLOR_ERROR, playerName, uuid, ipAddress);
            // String.valueOf turns a null error into the text "null", so the field always has a
            // string value.
            addField(embed, "Error", String.valueOf(error), false);
            send(embed);
        }
    }

    public void sendDeniedWebhook(String playerName, String uuid, String ipAddress, IPCheckResult result) {
        if (enabled() && mod.getConfigManager().shouldWebhookOnDenied()) {
            send(withResult(embed("Connection Denied", COLOR_DENIED, playerName, uuid, ipAddress), result));
        }
    }

    public void sendAcceptedWebhook(String playerName, String uuid, String ipAddress, IPCheckResult result) {
        if (enabled() && mod.getConfigManager().shouldWebhookOnAccepted()) {
            send(withResult(embed("Connection Accepted", COLOR_ACCEPTED, playerName, uuid, ipAddress), result));
        }
    }

    private boolean enabled() {
        ConfigManager config = mod.getConfigManager();
        // An empty URL counts as disabled, so no request is built for it; getWebhookUrl must not
        // return null here.
        return config.isWebhookEnabled() && !config.getWebhookUrl().isEmpty();
    }

    private JsonObject embed(String title, int color, String playerName, String uuid, String ipAddress) {
        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("color", color);
        // Instant.toString gives ISO-8601 UTC text.
        embed.addProperty("timestamp", Instant.now().toString());
        // The array must exist before the addField calls, because addField looks it up by name and
        // would fail on a missing "fields".
        embed.add("fields", new JsonArray());
        addField(embed, "Player", playerName, true);
        addField(embed, "UUID", uuid, true);
        addField(embed, "IP", ipAddress, true);
        return embed;
    }

    private JsonObject withResult(JsonObject embed, IPCheckResult result) {
        // Flags are collected in a fixed order and joined with ", ". For example, a VPN that is
        // also Tor gives "VPN, Tor", and a result with no flag gives "None".
        List<String> flags = new ArrayList<>();
        if (result.isVPN()) flags.add("VPN");
        if (result.isProxy()) flags.add("Proxy");
        if (result.isTor()) flags.add("Tor");
        if (result.isDatacenter()) flags.add("Datacenter");
        if (result.isBogon()) flags.add("Bogon");
        if (result.isAbuser()) flags.add("Abuser");
        addField(embed, "Risk", result.getRiskLevel(), true);
        // Produces text such as "United Kingdom (GB)"; a null country or code becomes "null"
        // inside the string.
        addField(embed, "Country", result.getCountry() + " (" + result.getCountryCode() + ")", true);
        addField(embed, "Flags", flags.isEmpty() ? "None" : String.join(", ", flags), false);
        return embed;
    }

    private void addField(JsonObject embed, String name, String value, boolean inline) {
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        field.addProperty("value", value);
        field.addProperty("inline", inline);
        // Fields appear in call order, so Player, UUID and IP always come before any result or
        // error fields.
        embed.getAsJsonArray("fields").add(field);
    }

    private void send(JsonObject embed) {
        // The URL is read and the body serialised on the caller's thread, so a reload after this
        // point does not change a message already queued.
        String url = mod.getConfigManager().getWebhookUrl();
        JsonObject payload = new JsonObject();
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        payload.add("embeds", embeds);
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);

        executor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("User-Agent", "BelriRex-Forge");
                // Each timeout is five seconds, which bounds how long one dead endpoint can hold
                // the only worker.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                // getResponseCode completes the exchange, and any status from 200 to 299 counts as
                // success.
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    mod.getLogger().warn("Discord webhook answered HTTP " + code);
                }
                connection.disconnect();
            } catch (Exception e) {
                mod.getLogger().warn("Failed to send Discord webhook: " + e.getMessage());
            }
        });
    }
}

/*
 * Turns one WebhookPayload into the JSON body of a Discord webhook post with a single embed.
 * buildPayload derives a lower-case event key from the enum name and uses it for every per-event
 * config lookup. It then asks describe for the sentence under the title and addFields for the
 * detail fields. Every field passes through field, which applies the visibility setting, the
 * "Unknown" fallback and the length cap. The only state is the config manager, which is queried
 * afresh on every build.
 */
package com.belrirex.neoforge.webhook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belrirex.forge.api.IPCheckResult;
import com.belrirex.neoforge.config.ConfigManager;
import com.belrirex.neoforge.util.DateUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the Discord webhook body for a queued payload. Title, emoji, color, footer and thumbnail
 * come from discord-webhook.embeds.<event>, where <event> is the lower-cased event type (denied,
 * accepted, whitelisted, error, ban, ...). Each field can be hidden with
 * discord-webhook.data-fields.show-<field> = false.
 */
public class WebhookEmbedBuilder {

    /**
     * Discord rejects field values longer than this.
     */
    private static final int MAX_FIELD_LENGTH = 1024;

    /**
     * Source of every appearance setting and field visibility flag. It is consulted on each
     * buildPayload call.
     */
    private final ConfigManager config;

    public WebhookEmbedBuilder(ConfigManager config) {
        this.config = config;
    }

    /**
     * Returns {"embeds":[embed]} for the payload.
     */
    public JsonObject buildPayload(WebhookPayload payload) {
        // For example, EventType.WHITELISTED becomes "whitelisted", which is the <event> segment
        // of each config lookup below.
        String event = payload.getEventType().name().toLowerCase();

        JsonObject embed = new JsonObject();
        // The emoji, footer and thumbnail getters must return non-null strings, because isEmpty is
        // called on each of them.
        String emoji = config.getWebhookEmbedEmoji(event);
        // Emoji names are stored without colons; Discord renders :name: as the emoji.
        embed.addProperty("title", (emoji.isEmpty() ? "" : ":" + emoji + ": ") + config.getWebhookEmbedTitle(event));
        embed.addProperty("description", describe(payload));
        embed.addProperty("color", config.getWebhookEmbedColor(event));
        // Instant.toString gives ISO-8601 in UTC, for example "1970-01-01T00:00:00Z" for 0 ms,
        // which is the form Discord's timestamp accepts.
        embed.addProperty("timestamp", Instant.ofEpochMilli(payload.getTimestamp()).toString());

        JsonArray fields = new JsonArray();
        // The fields array is attached even when every field is hidden, leaving an empty list.
        addFields(fields, payload);
        embed.add("fields", fields);

        String footer = config.getWebhookEmbedFooter(event);
        JsonObject footerObj = new JsonObject();
        // The footer is never omitted. An empty configured footer falls back to the fixed text.
        footerObj.addProperty("text", footer.isEmpty() ? "BelriRex IP Protection" : footer);
        embed.add("footer", footerObj);

        String thumbnail = config.getWebhookEmbedThumbnail(event);
        // Unlike the footer, an empty thumbnail setting leaves the key out of the embed entirely.
        if (!thumbnail.isEmpty()) {
            JsonObject thumbObj = new JsonObject();
            thumbObj.addProperty("url", thumbnail);
            embed.add("thumbnail", thumbObj);
        }

        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.add("embeds", embeds);
        return body;
    }

    private String describe(WebhookPayload payload) {
        // Bold markdown around the name. A null or empty name shows as **Unknown**.
        String player = "**" + orUnknown(payload.getPlayerName()) + "**";
        switch (payload.getEventType()) {
            case DENIED: return player + " was denied from connecting.";
            case ACCEPTED: return player + " passed the IP check and connected.";
            case WHITELISTED: return player + " is whitelisted and skipped the IP check.";
            case ERROR: return "The IP check for " + player + " failed.";
            // isTemporary only changes the wording here. The expiry itself is shown by the Expires
            // field.
            case BAN: return player + " was " + (payload.isTemporary() ? "temporarily " : "") + "banned.";
            case UNBAN: return player + " was unbanned.";
            case MUTE: return player + " was " + (payload.isTemporary() ? "temporarily " : "") + "muted.";
            case KICK: return player + " was kicked.";
            case WARN: return player + " was warned.";
            case REPORT: return player + " reported **" + orUnknown(payload.getReportedName()) + "**.";
            // Any event type without its own sentence gets just the bolded name.
            default: return player;
        }
    }

    private void addFields(JsonArray fields, WebhookPayload payload) {
        // In a report, the payload's player name is the reporter, so it gets its own label and the
        // Player field is skipped.
        if (payload.getEventType() == WebhookPayload.EventType.REPORT) {
            field(fields, "reporter", "Reporter", payload.getPlayerName(), true);
            field(fields, "reported", "Reported Player", payload.getReportedName(), true);
        } else {
            field(fields, "player", "Player", payload.getPlayerName(), true);
        }
        // The backticks make Discord show the value as inline code.
        if (payload.getUuid() != null) field(fields, "uuid", "UUID", "`" + payload.getUuid() + "`", true);
        if (payload.getIpAddress() != null) field(fields, "ip", "IP Address", "`" + payload.getIpAddress() + "`", true);

        IPCheckResult result = payload.getResult();
        if (result != null) {
            field(fields, "risk", "Risk Level", result.getRiskLevel(), true);
            // With a non-empty city, the result is "City, Country", and a missing country becomes
            // Unknown. For example, city "Lyon" with a null country gives "Lyon, Unknown". Without
            // a city, the country is used alone, and field turns a missing one into Unknown.
            String location = result.getCity() != null && !result.getCity().isEmpty()
                    ? result.getCity() + ", " + orUnknown(result.getCountry()) : result.getCountry();
            // The key is "country" although the value may include the city, so show-country hides
            // the whole location.
            field(fields, "country", "Location", location, true);
            field(fields, "company", "Company", result.getCompany(), true);
            // Not inline, so the flag list takes the full width of the embed.
            field(fields, "flags", "Flags", flags(result), false);
        }

        // The check is on hasError, not on the message. A set error with a null message shows
        // "Unknown".
        if (payload.hasError()) field(fields, "error", "Error", payload.getErrorMessage(), false);
        if (payload.getReason() != null) field(fields, "reason", "Reason", payload.getReason(), false);
        if (payload.getIssuer() != null) field(fields, "issuer", "Issued By", payload.getIssuer(), true);
        if (payload.getEventType() == WebhookPayload.EventType.WARN) {
            // Shown for every WARN event, including a count of 0.
            field(fields, "warnings", "Warning Count", String.valueOf(payload.getWarningCount()), true);
        }
        if (payload.getEventType() == WebhookPayload.EventType.BAN || payload.getEventType() == WebhookPayload.EventType.MUTE) {
            // "Never" unless the punishment is temporary and has a positive expiry. A temporary
            // mute with expiresAt 0 therefore reads Never. Dates are in the server's time zone.
            String expires = payload.isTemporary() && payload.getExpiresAt() > 0
                    ? DateUtils.formatForDisplay(payload.getExpiresAt()) : "Never";
            field(fields, "expires", "Expires", expires, true);
        }
    }

    private String flags(IPCheckResult result) {
        List<String> flags = new ArrayList<>();
        if (result.isVPN()) flags.add("VPN");
        if (result.isProxy()) flags.add("Proxy");
        if (result.isTor()) flags.add("Tor");
        if (result.isDatacenter()) flags.add("Datacenter");
        if (result.isBogon()) flags.add("Bogon");
        if (result.isAbuser()) flags.add("Abuser");
        if (result.isMobile()) flags.add("Mobile");
        // The order of the checks fixes the output order. A VPN on Tor gives "VPN, Tor".
        return flags.isEmpty() ? "None" : String.join(", ", flags);
    }

    /**
     * Adds a field unless the config hides it. Discord rejects empty values, so those read
     * "Unknown", and long values are cut to the field limit.
     */
    private void field(JsonArray fields, String key, String name, String value, boolean inline) {
        // The visibility check comes first, so a hidden field is never built.
        if (!config.shouldShowWebhookField(key)) return;
        String text = orUnknown(value);
        // 1021 characters plus "..." gives exactly 1024. A 2000-character reason keeps its first
        // 1021 characters.
        if (text.length() > MAX_FIELD_LENGTH) text = text.substring(0, MAX_FIELD_LENGTH - 3) + "...";
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        field.addProperty("value", text);
        field.addProperty("inline", inline);
        fields.add(field);
    }

    private static String orUnknown(String value) {
        // Empty counts the same as null, since Discord also rejects empty names and values.
        return value == null || value.isEmpty() ? "Unknown" : value;
    }
}

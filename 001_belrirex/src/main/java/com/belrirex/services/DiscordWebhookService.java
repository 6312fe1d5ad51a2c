/*
 * Turns the results of connection checks into chat embeds and posts them to a configured Discord
 * webhook URL. loadConfiguration copies the discord.* settings into fields; the constructor calls
 * it, and it can be called again to reload. Each notify method checks those flags first and
 * returns an already-completed future when its event is switched off. Otherwise a create*Embed
 * method builds a JSON embed, and sendWebhook wraps it in a payload and POSTs it, both on the
 * injected executor. Failures are caught and written to debug output, so the notify futures
 * complete normally either way, while the test message reports false on failure.
 */
package com.belrirex.services;

import com.belrirex.BelriRex;
import com.belrirex.lib.json.JSONArray;
import com.belrirex.lib.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.bukkit.configuration.file.FileConfiguration;

public class DiscordWebhookService {

    private final BelriRex plugin;
    /**
     * Pool on which every embed build and HTTP send runs, so the caller's thread never waits on
     * the network; it is supplied from outside and this class never shuts it down.
     */
    private final ExecutorService executorService;
    
    // Webhook configuration
    private String webhookUrl;
    /**
     * True only when the config switch is on and the URL is non-blank; every public send path
     * checks it before anything else.
     */
    private boolean enabled;
    /**
     * Per-event switches, each read by its matching notify method; notifyOnSuspicious is read only
     * by notifyPlayerAllowed, where it narrows notifyOnAllowed rather than standing alone.
     */
    private boolean notifyOnBlocked;
    private boolean notifyOnAllowed;
    private boolean notifyOnWhitelistBypass;
    private boolean notifyOnSuspicious;
    /**
     * When true, formatIpAddress hides the last part of every address shown in an embed.
     */
    private boolean maskIpAddresses;
    /**
     * Shown in embed descriptions and in the test message's Server field.
     */
    private String serverName;

    /**
     * Loads settings at once, so the service can send as soon as it is built.
     */
    public DiscordWebhookService(BelriRex plugin, ExecutorService executorService) {
        this.plugin = plugin;
        this.executorService = executorService;
        loadConfiguration();
    }

    
    /**
     * Each setting has a default, so a missing section leaves notifications off, since enabled
     * defaults to false; once enabled, blocked and suspicious events default on. Calling this
     * again overwrites the fields in place, and later sends use the new values.
     */
    public void loadConfiguration() {
        FileConfiguration config = plugin.getConfig();
        
        this.webhookUrl = config.getString("discord.webhookUrl", "");
        // A blank URL forces enabled off even when the switch is true, so the notify paths never
        // reach sendWebhook with an empty URL.
        this.enabled = config.getBoolean("discord.enabled", false) && !isStringEmpty(this.webhookUrl);
        this.notifyOnBlocked = config.getBoolean("discord.notifyOnBlocked", true);
        this.notifyOnAllowed = config.getBoolean("discord.notifyOnAllowed", false);
        this.notifyOnWhitelistBypass = config.getBoolean("discord.notifyOnWhitelistBypass", false);
        this.notifyOnSuspicious = config.getBoolean("discord.notifyOnSuspicious", true);
        this.maskIpAddresses = config.getBoolean("discord.maskIpAddresses", true);
        this.serverName = config.getString("discord.serverName", "Minecraft Server");
        
        if (this.enabled) {
            plugin.debug("Discord webhook notifications enabled");
        } else if (plugin.isDebugMode()) {
            if (isStringEmpty(this.webhookUrl)) {
                plugin.debug("Discord webhook disabled: No webhook URL configured");
            } else {
                plugin.debug("Discord webhook disabled in configuration");
            }
        }
    }

    
    /**
     * Treats null, empty and whitespace-only strings alike, so a URL of "  " counts as missing.
     */
    private boolean isStringEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }
    
    /**
     * Send webhook notification for blocked connection
     * @param playerName Player name
     * @param playerUuid Player UUID
     * @param ipAddress Player IP address
     * @param result IP check result
     * @return CompletableFuture that completes when webhook is sent
     */
    public CompletableFuture<Void> notifyPlayerBlocked(String playerName, String playerUuid, String ipAddress, IpCheckService.IpCheckResult result) {
        // Returns an already-completed future, so callers can chain or join without a null check
        // when this event type is off.
        if (!this.enabled || !this.notifyOnBlocked) {
            return CompletableFuture.completedFuture(null);
        }
        
        // The embed build and the HTTP call both run on executorService. Any exception, including
        // the one sendWebhook throws on a non-2xx status, is caught and logged, so the future
        // still completes normally.
        return CompletableFuture.runAsync(() -> {
            try {
                JSONObject embed = createBlockedEmbed(playerName, playerUuid, ipAddress, result);
                sendWebhook(embed);
                plugin.debug("Sent Discord notification for blocked player: " + playerName);
            } catch (Exception e) {
                plugin.debug("Failed to send Discord webhook for blocked player", e);
            }
        }, executorService);
    }
    
    /**
     * Send webhook notification for allowed connection
     * @param playerName Player name
     * @param playerUuid Player UUID
     * @param ipAddress Player IP address
     * @param result IP check result
     * @return CompletableFuture that completes when webhook is sent
     */
    public CompletableFuture<Void> notifyPlayerAllowed(String playerName, String playerUuid, String ipAddress, IpCheckService.IpCheckResult result) {
        if (!this.enabled || !this.notifyOnAllowed) {
            return CompletableFuture.completedFuture(null);
        }
        
        // Any threat type other than NONE marks the connection suspicious, which changes the
        // embed's title, colour and fields.
        boolean isSuspicious = result.getThreatType() != IpCheckService.IpCheckResult.ThreatType.NONE;
        
        // Only send suspicious notifications if enabled
        if (isSuspicious && !this.notifyOnSuspicious) {
            // A suspicious allowed player is reported only when notifyOnAllowed and
            // notifyOnSuspicious are both true; a clean one needs only notifyOnAllowed.
            return CompletableFuture.completedFuture(null);
        }
        
        // isSuspicious is worked out before the hand-off to the executor and captured by the
        // lambda, so the embed matches the decision made here.
        return CompletableFuture.runAsync(() -> {
            try {
                JSONObject embed = createAllowedEmbed(playerName, playerUuid, ipAddress, result, isSuspicious);
                sendWebhook(embed);
                plugin.debug("Sent Discord notification for allowed player: " + playerName);
            } catch (Exception e) {
                plugin.debug("Failed to send Discord webhook for allowed player", e);
            }
        }, executorService);
    }
    
    /**
     * Send webhook notification for whitelist bypass
     * @param playerName Player name
     * @param playerUuid Player UUID
     * @param ipAddress Player IP address
     * @return CompletableFuture that completes when webhook is sent
     */
    public CompletableFuture<Void> notifyWhitelistBypass(String playerName, String playerUuid, String ipAddress) {
        // Whitelisted players have no check result to report, so only the identity and the address
        // are passed through.
        if (!this.enabled || !this.notifyOnWhitelistBypass) {
            return CompletableFuture.completedFuture(null);
        }
        
        return CompletableFuture.runAsync(() -> {
            try {
                JSONObject embed = createWhitelistBypassEmbed(playerName, playerUuid, ipAddress);
                sendWebhook(embed);
                plugin.debug("Sent Discord notification for whitelist bypass: " + playerName);
            } catch (Exception e) {
                plugin.debug("Failed to send Discord webhook for whitelist bypass", e);
            }
        }, executorService);
    }
    
    /**
     * Send test notification to verify webhook configuration
     * @return CompletableFuture that completes when test is sent
     */
    public CompletableFuture<Boolean> sendTestMessage() {
        // Unlike the notify methods, this one makes failure visible: false when disabled or when
        // sending throws, and true only after a 2xx response.
        if (!this.enabled) {
            return CompletableFuture.completedFuture(false);
        }
        
        // supplyAsync rather than runAsync, so the boolean outcome flows back through the future
        // to the caller.
        return CompletableFuture.supplyAsync(() -> {
            try {
                JSONObject embed = createTestEmbed();
                sendWebhook(embed);
                plugin.debug("Sent Discord webhook test message");
                return true;
            } catch (Exception e) {
                plugin.debug("Failed to send Discord webhook test message", e);
                return false;
            }
        }, executorService);
    }
    
    /**
     * Create Discord embed for blocked player
     */
    private JSONObject createBlockedEmbed(String playerName, String playerUuid, String ipAddress, IpCheckService.IpCheckResult result) {
        // Red embed stamped with Instant.toString(), an ISO-8601 UTC timestamp, so the time is
        // independent of the server's zone.
        JSONObject embed = new JSONObject();
        embed.put("title", "🚫 Connection Blocked");
        embed.put("color", 0xFF4444); // Red color
        embed.put("timestamp", Instant.now().toString());
        
        // Description
        String description = String.format("Player **%s** was blocked from connecting to **%s**", playerName, serverName);
        embed.put("description", description);
        
        // Fields
        JSONArray fields = new JSONArray();
        
        fields.put(createField("Player", playerName, true));
        fields.put(createField("UUID", "`" + playerUuid + "`", true));
        fields.put(createField("IP Address", "`" + formatIpAddress(ipAddress) + "`", true));
        fields.put(createField("Threat Type", getThreatEmoji(result.getThreatType()) + " " + formatThreatType(result.getThreatType()), true));
        fields.put(createField("Reason", result.getReason(), true));
        // The score is multiplied by 100 and printed to one decimal place, so a fractional score
        // of 0.853 shows as "85.3%".
        fields.put(createField("Risk Score", String.format("%.1f%%", result.getRiskScore() * 100.0), true));
        
        // Country and ISP fields are left out when the lookup reported the literal "Unknown".
        if (!result.getCountry().equals("Unknown")) {
            // getCountryFlag puts a flag emoji in front of the country name, or a plain white flag
            // for codes it does not list.
            fields.put(createField("Country", getCountryFlag(result.getCountryCode()) + " " + result.getCountry(), true));
        }
        
        if (!result.getIsp().equals("Unknown")) {
            fields.put(createField("ISP", result.getIsp(), true));
        }
        
        // Threat flags
        StringBuilder threats = new StringBuilder();
        // Each flag that is set adds its own tag with a trailing space, and trim() later removes
        // the last space, so VPN plus Tor gives "🔒 VPN 🧅 Tor".
        if (result.isVpn()) threats.append("🔒 VPN ");
        if (result.isProxy()) threats.append("🔄 Proxy ");
        if (result.isTor()) threats.append("🧅 Tor ");
        if (result.isMalicious()) threats.append("☠️ Malicious ");
        
        // The field is left out when no flag is set, and it is not inline, so it takes its own
        // full-width row.
        if (threats.length() > 0) {
            fields.put(createField("Detected Threats", threats.toString().trim(), false));
        }
        
        embed.put("fields", fields);
        
        // Footer
        JSONObject footer = new JSONObject();
        footer.put("text", "BelriRex IP Protection");
        // Only the blocked embed carries a footer icon; the other embeds set footer text alone.
        footer.put("icon_url", "https://cdn.discordapp.com/attachments/123456789/shield.png");
        embed.put("footer", footer);
        
        return embed;
    }
    
    /**
     * Create Discord embed for allowed player
     */
    private JSONObject createAllowedEmbed(String playerName, String playerUuid, String ipAddress, IpCheckService.IpCheckResult result, boolean isSuspicious) {
        JSONObject embed = new JSONObject();
        // Suspicious connections get an orange warning title, and clean ones a green check.
        embed.put("title", isSuspicious ? "⚠️ Suspicious Connection Allowed" : "✅ Connection Allowed");
        embed.put("color", isSuspicious ? 0xFFAA00 : 0x44FF44); // Orange for suspicious, green for normal
        embed.put("timestamp", Instant.now().toString());
        
        // Description
        String description = String.format("Player **%s** connected to **%s**", playerName, serverName);
        if (isSuspicious) {
            // An italic second line in the description notes that a threat was found but let
            // through.
            description += "\n*⚠️ Threat detected but allowed by configuration*";
        }
        embed.put("description", description);
        
        // Fields
        JSONArray fields = new JSONArray();
        
        fields.put(createField("Player", playerName, true));
        fields.put(createField("UUID", "`" + playerUuid + "`", true));
        fields.put(createField("IP Address", "`" + formatIpAddress(ipAddress) + "`", true));
        
        // Threat type and risk score appear only for suspicious connections; the detected-threats
        // list from the blocked embed is not built here.
        if (isSuspicious) {
            fields.put(createField("Threat Type", getThreatEmoji(result.getThreatType()) + " " + formatThreatType(result.getThreatType()), true));
            fields.put(createField("Risk Score", String.format("%.1f%%", result.getRiskScore() * 100.0), true));
        }
        
        if (!result.getCountry().equals("Unknown")) {
            fields.put(createField("Country", getCountryFlag(result.getCountryCode()) + " " + result.getCountry(), true));
        }
        
        if (!result.getIsp().equals("Unknown")) {
            fields.put(createField("ISP", result.getIsp(), true));
        }
        
        embed.put("fields", fields);
        
        // Footer
        JSONObject footer = new JSONObject();
        footer.put("text", "BelriRex IP Protection");
        embed.put("footer", footer);
        
        return embed;
    }
    
    /**
     * Create Discord embed for whitelist bypass
     */
    private JSONObject createWhitelistBypassEmbed(String playerName, String playerUuid, String ipAddress) {
        JSONObject embed = new JSONObject();
        embed.put("title", "🎫 Whitelist Bypass");
        // Blue embed holding only the player's identity and masked address, since no check result
        // is passed in.
        embed.put("color", 0x00AAFF); // Blue color
        embed.put("timestamp", Instant.now().toString());
        
        // Description
        String description = String.format("Player **%s** bypassed IP protection (whitelisted) on **%s**", playerName, serverName);
        embed.put("description", description);
        
        // Fields
        JSONArray fields = new JSONArray();
        
        fields.put(createField("Player", playerName, true));
        fields.put(createField("UUID", "`" + playerUuid + "`", true));
        fields.put(createField("IP Address", "`" + formatIpAddress(ipAddress) + "`", true));
        
        embed.put("fields", fields);
        
        // Footer
        JSONObject footer = new JSONObject();
        footer.put("text", "BelriRex IP Protection");
        embed.put("footer", footer);
        
        return embed;
    }
    
    /**
     * Create Discord embed for test message
     */
    private JSONObject createTestEmbed() {
        JSONObject embed = new JSONObject();
        embed.put("title", "🧪 Webhook Test");
        embed.put("color", 0x7289DA); // Purple color
        embed.put("timestamp", Instant.now().toString());
        // Names the server, and the fields add the plugin version, so the posted test shows which
        // server and build the webhook is bound to.
        embed.put("description", String.format("Discord webhook is working correctly for **%s**!", serverName));
        
        // Fields
        JSONArray fields = new JSONArray();
        fields.put(createField("Plugin Version", plugin.getDescription().getVersion(), true));
        fields.put(createField("Server", serverName, true));
        // Adds a readable local time next to the embed's UTC timestamp.
        fields.put(createField("Timestamp", getCurrentTimestamp(), true));
        
        embed.put("fields", fields);
        
        // Footer
        JSONObject footer = new JSONObject();
        footer.put("text", "BelriRex IP Protection");
        embed.put("footer", footer);
        
        return embed;
    }
    
    /**
     * Create a Discord embed field
     */
    private JSONObject createField(String name, String value, boolean inline) {
        // Each field is a name, value, inline object; inline true lets it sit beside neighbouring
        // inline fields instead of taking its own row.
        JSONObject field = new JSONObject();
        field.put("name", name);
        field.put("value", value);
        field.put("inline", inline);
        return field;
    }
    
    /**
     * Format IP address (mask if enabled)
     */
    private String formatIpAddress(String ipAddress) {
        // Returns the raw address when masking is off, and "Unknown" for a null address whether
        // masking is on or off.
        if (!this.maskIpAddresses || ipAddress == null) {
            return ipAddress != null ? ipAddress : "Unknown";
        }
        
        // Mask IPv4 address (show first three octets)
        if (ipAddress.contains(".")) {
            String[] parts = ipAddress.split("\\.");
            if (parts.length == 4) {
                return String.format("%s.%s.%s.***", parts[0], parts[1], parts[2]);
            }
        }
        
        // Mask IPv6 address (show first three groups)
        if (ipAddress.contains(":")) {
            String[] parts = ipAddress.split(":");
            // split drops trailing empty parts but keeps leading and inner ones. So
            // 2001:db8:85a3::8a2e:370:7334 gives seven parts and becomes 2001:db8:85a3:***, while
            // ::1 gives three parts and is returned as is.
            if (parts.length >= 4) {
                return String.format("%s:%s:%s:***", parts[0], parts[1], parts[2]);
            }
        }
        
        // Any address that fits neither shape is shown unmasked.
        return ipAddress;
    }
    
    /**
     * Get emoji for threat type
     */
    private String getThreatEmoji(IpCheckService.IpCheckResult.ThreatType threatType) {
        // NONE and any constant without a case fall to the default check mark, matching the "None"
        // label in formatThreatType.
        switch (threatType) {
            case VPN: return "🔒";
            case PROXY: return "🔄";
            case TOR: return "🧅";
            case MALICIOUS: return "☠️";
            default: return "✅";
        }
    }
    
    /**
     * Format threat type for display
     */
    private String formatThreatType(IpCheckService.IpCheckResult.ThreatType threatType) {
        // Keep this in step with getThreatEmoji: a new ThreatType constant needs a case in both,
        // or it shows as a check mark labelled "None".
        switch (threatType) {
            case VPN: return "VPN";
            case PROXY: return "Proxy";
            case TOR: return "Tor";
            case MALICIOUS: return "Malicious";
            default: return "None";
        }
    }
    
    /**
     * Get country flag emoji from country code
     */
    private String getCountryFlag(String countryCode) {
        // The code is upper-cased first, so "us" and "US" both match; unlisted codes get a plain
        // white flag.
        switch (countryCode.toUpperCase()) {
            case "US": return "🇺🇸";
            case "CA": return "🇨🇦";
            case "GB": return "🇬🇧";
            case "DE": return "🇩🇪";
            case "FR": return "🇫🇷";
            case "JP": return "🇯🇵";
            case "AU": return "🇦🇺";
            case "BR": return "🇧🇷";
            case "CN": return "🇨🇳";
            case "RU": return "🇷🇺";
            case "IN": return "🇮🇳";
            case "IT": return "🇮🇹";
            case "ES": return "🇪🇸";
            case "NL": return "🇳🇱";
            case "SE": return "🇸🇪";
            case "NO": return "🇳🇴";
            case "DK": return "🇩🇰";
            case "FI": return "🇫🇮";
            case "BE": return "🇧🇪";
            case "CH": return "🇨🇭";
            case "AT": return "🇦🇹";
            case "PL": return "🇵🇱";
            case "CZ": return "🇨🇿";
            case "SK": return "🇸🇰";
            case "HU": return "🇭🇺";
            case "RO": return "🇷🇴";
            case "BG": return "🇧🇬";
            case "HR": return "🇭🇷";
            case "SI": return "🇸🇮";
            case "EE": return "🇪🇪";
            case "LV": return "🇱🇻";
            case "LT": return "🇱🇹";
            case "IE": return "🇮🇪";
            case "PT": return "🇵🇹";
            case "GR": return "🇬🇷";
            case "TR": return "🇹🇷";
            case "IL": return "🇮🇱";
            case "AE": return "🇦🇪";
            case "SA": return "🇸🇦";
            case "EG": return "🇪🇬";
            case "ZA": return "🇿🇦";
            case "NG": return "🇳🇬";
            case "KE": return "🇰🇪";
            case "MX": return "🇲🇽";
            case "AR": return "🇦🇷";
            case "CL": return "🇨🇱";
            case "CO": return "🇨🇴";
            case "PE": return "🇵🇪";
            case "VE": return "🇻🇪";
            case "UY": return "🇺🇾";
            case "PY": return "🇵🇾";
            case "BO": return "🇧🇴";
            case "EC": return "🇪🇨";
            case "KR": return "🇰🇷";
            case "TH": return "🇹🇭";
            case "VN": return "🇻🇳";
            case "PH": return "🇵🇭";
            case "ID": return "🇮🇩";
            case "MY": return "🇲🇾";
            case "SG": return "🇸🇬";
            case "NZ": return "🇳🇿";
            case "TW": return "🇹🇼";
            case "HK": return "🇭🇰";
            case "MO": return "🇲🇴";
            default: return "🏳️";
        }
    }
    
    /**
     * Get current timestamp formatted
     */
    private String getCurrentTimestamp() {
        // Formats in the JVM's default zone, so the same instant reads differently on servers set
        // to different zones.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(ZoneId.systemDefault())
                .format(Instant.now());
    }
    
    /**
     * Send webhook HTTP request
     */
    private void sendWebhook(JSONObject embed) throws Exception {
        // Create the webhook payload
        JSONObject payload = new JSONObject();
        // The payload carries embeds as an array, so the single embed is wrapped in a one-element
        // JSONArray.
        payload.put("embeds", new JSONArray().put(embed));
        
        // Send HTTP POST request
        URI uri = URI.create(this.webhookUrl);
        // URI.create throws on a malformed URL and toURL throws on a relative one; either
        // exception goes to the caller's catch block, like a failed send.
        URL url = uri.toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        // Connecting and reading each give up after 10 seconds, which limits how long one send can
        // hold an executor thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "BelriRex-Plugin/" + plugin.getDescription().getVersion());
        // Must be set before getOutputStream, or no request body can be written.
        connection.setDoOutput(true);
        
        // Write JSON payload
        byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
        // try-with-resources closes the stream, finishing the request body before the response
        // code is read.
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(data);
        }
        
        // Check response
        int responseCode = connection.getResponseCode();
        // getResponseCode waits for the reply; any 2xx code, such as 204, counts as success, and
        // every other code is turned into an exception that the calling method catches and logs.
        if (responseCode < 200 || responseCode >= 300) {
            connection.disconnect();
            throw new Exception("Discord webhook returned status code: " + responseCode);
        }
        
        // Disconnect runs on the success path too, so every outcome releases the connection.
        connection.disconnect();
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    /**
     * Builds a short status text for display: "Disabled" when off, otherwise the webhook's host,
     * so a URL on discord.com gives "Enabled (discord.com)", or "Invalid URL" if parsing throws.
     */
    public String getWebhookStatus() {
        if (!this.enabled) {
            return "Disabled";
        } else if (isStringEmpty(this.webhookUrl)) {
            return "No URL configured";
        } else {
            try {
                URI uri = URI.create(this.webhookUrl);
                String host = uri.getHost();
                return "Enabled (" + host + ")";
            } catch (Exception e) {
                return "Invalid URL";
            }
        }
    }
}

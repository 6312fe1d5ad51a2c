/*
 * Screens each joining player's IP on the async pre-login event, before the login completes.
 * Whitelisted UUIDs pass untouched. Other players are marked processed in the whitelist service,
 * and their IP and the configured API key are sent through the IP-check service, which is given a
 * primary and a backup URL. A true datacenter, proxy or VPN flag, or any exception, refuses the
 * login and clears the processed mark.
 */
package com.belrirex;

import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import com.belrirex.lib.json.JSONObject;

public class LoginListener implements Listener {

    private final BelriRex plugin;

    public LoginListener(BelriRex plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        UUID uuid = event.getUniqueId();
        String ip = event.getAddress().getHostAddress();
        String playerName = event.getName();

        // If the player is whitelisted, skip all checks
        if (plugin.getWhitelistService().isWhitelisted(uuid)) {
            plugin.getLogger().info("[BelriRex] " + playerName + " is whitelisted; skipping BelriRex check.");
            return;
        }

        // Check if the player has already been processed to avoid duplicate checks
        if (plugin.getWhitelistService().isPlayerProcessed(uuid)) {
            return;
        }

        // Mark the player as processed to avoid duplicate checks
        plugin.getWhitelistService().markPlayerProcessed(uuid);

        String apiKey = plugin.getApiKey();
        // With no key the login goes through unchecked, and the UUID stays marked processed.
        if (apiKey == null || apiKey.isEmpty()) {
            plugin.getLogger().warning("[BelriRex] API key is not set. Skipping check for " + playerName);
            return;
        }

        String baseUrl = "https://api.belrirex.com/checkip/";
        String endpoint = String.format("%s%s?key=%s", baseUrl, ip, apiKey);
        // The backup URL is the primary with only the host swapped, so the path, IP and key query
        // stay identical.
        String backupUrl = endpoint.replace("api.belrirex.com", "api2.belrirex.com");

        try {
            plugin.getLogger().info("[BelriRex] Checking IP: " + ip + " for player: " + playerName);
            String responseJson = plugin.getIpCheckService().makeRequestWithFailover(endpoint, backupUrl, "GET");
            // A body that is not valid JSON throws here and lands in the catch, which refuses the
            // login.
            JSONObject jsonResponse = new JSONObject(responseJson);

            // Absent flags default to false, so a response lacking all three keys lets the player
            // in.
            boolean isDatacenter = jsonResponse.optBoolean("is_datacenter", false);
            boolean isProxy = jsonResponse.optBoolean("is_proxy", false);
            boolean isVPN = jsonResponse.optBoolean("is_vpn", false);

            plugin.getLogger().info("[BelriRex Debug] " + playerName + " (" + ip + ") → " +
                "Datacenter: " + isDatacenter + ", " +
                "Proxy: " + isProxy + ", " +
                "VPN: " + isVPN);

            // Any single flag blocks; for example is_vpn true with the other two false still
            // refuses the login.
            boolean isBlocked = isDatacenter || isProxy || isVPN;

            if (isBlocked) {
                // The message is read without a default, so an absent key or a null config yields
                // null and falls back to the red text in translateColorCodes.
                String blockMessage = translateColorCodes(
                    plugin.getConfig() != null
                        ? plugin.getConfig().getString("messages.vpnBlocked")
                        : null
                );
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, blockMessage);
                // Clearing the mark after a refusal means this UUID's next attempt is checked
                // afresh instead of returning early at the processed test.
                plugin.getWhitelistService().unmarkPlayerProcessed(uuid);
                plugin.getLogger().info("[BelriRex] " + playerName + " (" + ip + ") was blocked due to VPN/Proxy/Datacenter.");
            } else {
                plugin.getLogger().info("[BelriRex] " + playerName + " (" + ip + ") passed BelriRex check.");
            }
        } catch (Exception e) {
            // Fails closed: a network, service or parsing failure refuses the login with the
            // configured generic error rather than letting the player in.
            plugin.getLogger().warning("[BelriRex] Error checking IP for " + playerName + ": " + e.getMessage());
            String errorMsg = translateColorCodes(
                plugin.getConfig() != null
                    ? plugin.getConfig().getString("messages.genericError")
                    : null
            );
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, errorMsg);
            plugin.getWhitelistService().unmarkPlayerProcessed(uuid);
        }
    }

    // Helper method to translate color codes
    private String translateColorCodes(String message) {
        // Turns & codes into section-sign colour codes; a null message becomes the fixed red
        // "Connection blocked." text.
        return (message != null) ? ChatColor.translateAlternateColorCodes('&', message) : ChatColor.RED + "Connection blocked.";
    }
}

package com.belrirex.neoforge.listener;

import com.belrirex.neoforge.BelriRexMod;
import com.belrirex.neoforge.config.ConfigManager;
import com.belrirex.neoforge.session.SessionManager;
import com.belrirex.neoforge.util.BlockingDecision;
import com.belrirex.neoforge.util.BlockingDecisionEngine;
import com.belrirex.neoforge.util.DateUtils;
import com.belrirex.neoforge.warn.WarnManager;
import com.belrirex.forge.api.BelriRexAPI;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Login checks in a fixed order: player ban, IP ban, name and IP history, the account-per-IP
 * limit, then (with an API client) player tracking and, with the IP check on, the whitelist or the
 * API lookup. A stage that disconnects the player ends the method.
 */
public class PlayerConnectionListener {
    private final BelriRexMod mod;

    public PlayerConnectionListener(BelriRexMod mod) {
        this.mod = mod;
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SocketAddress socketAddress = player.connection.getRemoteAddress();
        if (!(socketAddress instanceof InetSocketAddress inetAddress)) {
            return;
        }

        ConfigManager config = mod.getConfigManager();
        WarnManager warns = mod.getWarnManager();
        String playerName = player.getName().getString();
        UUID uuid = player.getUUID();
        String ip = inetAddress.getAddress().getHostAddress();

        if (warns.isBanned(uuid)) {
            disconnect(player, banMessage("§cYou are banned from this server.", warns.getBanReasons(uuid), warns.getBanExpiry(uuid)));
            mod.getLogger().info("Banned player " + playerName + " attempted to join.");
            return;
        }
        if (warns.isIPBanned(ip)) {
            // The storage keeps no readable expiry for an IP ban (a temp ban's addresses lift with it),
            // so the message names none.
            disconnect(player, banMessage("§cYour IP address is banned from this server.", warns.getStorage().getIPBanReasons(ip), 0));
            mod.getLogger().info("Player " + playerName + " attempted to join from banned IP " + ip + ".");
            return;
        }

        warns.logPlayerName(uuid, playerName);
        warns.logPlayerIP(uuid, ip);

        SessionManager sessions = mod.getSessionManager();
        if (config.isAccountPerIPLimitEnabled()) {
            int max = config.getAccountPerIPMax();
            if (!sessions.canConnect(ip, playerName, uuid, max)) {
                if ("KICK_OLDEST".equalsIgnoreCase(config.getAccountPerIPEnforcement())) {
                    sessions.kickOldestSession(ip, mod);
                } else {
                    disconnect(player, config.getAccountLimitReachedMessage()
                            .replace("{max}", String.valueOf(max))
                            .replace("{current}", String.valueOf(sessions.getSessionCount(ip))));
                    return;
                }
            }
        }
        sessions.addSession(ip, playerName, uuid);

        // getAPI() is null when no usable API key is configured.
        BelriRexAPI api = mod.getAPI();
        if (api == null) {
            return;
        }
        // Whitelisted players skip both the IP check and player tracking.
        boolean whitelisted = mod.getWhitelistManager().isWhitelisted(playerName, uuid, ip);
        if (!whitelisted && config.isPlayerTrackingEnabled()) {
            trackPlayer(api, player, ip);
        }
        if (!config.isCheckEnabled()) {
            return;
        }
        if (whitelisted) {
            mod.getLogger().info("Player " + playerName + " bypassed IP check (whitelisted)");
            mod.getWebhookManager().sendWhitelistedWebhook(playerName, uuid.toString(), ip);
            return;
        }

        api.checkIP(ip).thenAccept(result -> {
            if (result == null) {
                mod.getLogger().warn("Failed to check IP for " + playerName + " (" + ip + ")");
                mod.getWebhookManager().sendErrorWebhook(playerName, uuid.toString(), ip, "API returned null result");
                return;
            }
            BlockingDecision decision = new BlockingDecisionEngine(config).evaluate(result);
            if (decision.shouldBlock()) {
                disconnect(player, config.getMessage("connection-denied")
                        .replace("{reason}", decision.getReason())
                        .replace("{risk}", result.getRiskLevel()));
                mod.getLogger().warn("Blocked " + playerName + " (" + ip + ") - " + decision.getReason());
                mod.getWebhookManager().sendDeniedWebhook(playerName, uuid.toString(), ip, result);
            } else {
                mod.getLogger().info("Allowed " + playerName + " (" + ip + ") - Risk: " + result.getRiskLevel());
                mod.getWebhookManager().sendAcceptedWebhook(playerName, uuid.toString(), ip, result);
            }
        }).exceptionally(e -> {
            mod.getLogger().error("Error checking IP for " + playerName + ": " + e.getMessage());
            mod.getWebhookManager().sendErrorWebhook(playerName, uuid.toString(), ip, e.getMessage());
            return null;
        });
    }

    /**
     * Blocks a player the API flags (player-tracking.block-flagged-players) or reports inactive
     * (player-tracking.block-inactive-players). No answer lets the player stay.
     */
    private void trackPlayer(BelriRexAPI api, ServerPlayer player, String ip) {
        ConfigManager config = mod.getConfigManager();
        api.trackPlayer(player.getUUID(), player.getName().getString(), ip).thenAccept(status -> {
            if (status == null) {
                return;
            }
            if (config.isBlockFlaggedPlayersEnabled() && !status.getFlags().isEmpty()) {
                disconnect(player, config.getMessage("player-flagged").replace("{flags}", String.join(", ", status.getFlags())));
            } else if (config.isBlockInactivePlayersEnabled() && !status.isActive()) {
                disconnect(player, config.getMessage("player-inactive"));
            }
        });
    }

    /**
     * Expiry as the storage returns it: above 0 is the end time in epoch milliseconds, -1 a
     * permanent ban; 0 leaves the expiry out.
     */
    private static String banMessage(String headline, List<String> reasons, long expiry) {
        StringBuilder message = new StringBuilder("§4§l[BANNED]\n\n").append(headline).append("\n\n");
        if (!reasons.isEmpty()) {
            message.append("§e§lReasons:\n");
            for (int i = 0; i < reasons.size(); i++) {
                message.append("§7").append(i + 1).append(". §f").append(reasons.get(i)).append("\n");
            }
        }
        message.append(expiry > 0 ? "\n§7Expires: §f" + DateUtils.formatForDisplay(expiry) : expiry < 0 ? "\n§7This ban is permanent." : "");
        return message.toString();
    }

    /**
     * Lookups answer on other threads, so the disconnect is handed to the server thread.
     */
    private void disconnect(ServerPlayer player, String message) {
        mod.getServer().execute(() -> player.connection.disconnect(Component.literal(message)));
    }
}

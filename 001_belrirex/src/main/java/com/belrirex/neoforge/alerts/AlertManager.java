/*
 * Sends moderation and automod events to staff. sendAlert checks the global and per-type config
 * switches first. It then sends a formatted chat line to each online player with permission level
 * 2 or higher who has not opted out, and passes the same event to the webhook sender. The opt-out
 * set lives only in memory and changes through toggleAlerts.
 */
package com.belrirex.neoforge.alerts;

import com.belrirex.neoforge.BelriRexMod;
import com.belrirex.neoforge.config.ConfigManager;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class AlertManager {
    
    private final BelriRexMod mod;
    private final AlertWebhookSender webhookSender;
    /**
     * Holds players who turned alerts off; absence means enabled, so players receive alerts by
     * default. The concurrent set tolerates access from several threads.
     */
    private final Set<UUID> alertsDisabled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    
    public AlertManager(BelriRexMod mod) {
        this.mod = mod;
        // The sender is built from the config and logger, so the mod must have loaded its config
        // before this constructor runs.
        this.webhookSender = new AlertWebhookSender(mod.getConfigManager(), mod.getLogger());
    }
    
    public void sendAlert(AlertType type, String playerName, String executor, String details) {
        ConfigManager config = mod.getConfigManager();
        
        if (!config.isAlertsEnabled()) {
            return;
        }
        
        // All automod types share the config key "automod", so one setting enables or silences
        // every one of them.
        if (!config.shouldAlertOn(type.getConfigKey())) {
            return;
        }
        
        // The server null check covers alerts raised before a server is attached; the webhook
        // below is still sent in that case.
        if (config.isInGameAlertsEnabled() && mod.getServer() != null) {
            String message = formatInGameAlert(type, playerName, executor, details);
            
            for (ServerPlayer player : mod.getServer().getPlayerList().getPlayers()) {
                // Only players at permission level 2 or above who are not in the opt-out set
                // receive the line.
                if (player.hasPermissions(2) && !alertsDisabled.contains(player.getUUID())) {
                    player.sendSystemMessage(Component.literal(message));
                }
            }
        }
        
        // The webhook call runs whether or not in-game alerts are on or any player received the
        // chat line.
        webhookSender.sendAlert(type, playerName, executor, details);
    }
    
    /**
     * Flips the player's state and returns the new one, where true means alerts are now on; e.g. a
     * first call for a UUID adds it and returns false, and a second call removes it and returns
     * true.
     */
    public boolean toggleAlerts(UUID uuid) {
        if (alertsDisabled.contains(uuid)) {
            alertsDisabled.remove(uuid);
            return true;
        } else {
            alertsDisabled.add(uuid);
            return false;
        }
    }
    
    public boolean hasAlertsEnabled(UUID uuid) {
        return !alertsDisabled.contains(uuid);
    }
    
    /**
     * Builds the chat line with § formatting codes. Details are appended only when non-null, and
     * automod details are cut to 50 characters.
     */
    private String formatInGameAlert(AlertType type, String playerName, String executor, String details) {
        String prefix = "§7[§6BelriRex§7] ";
        
        switch (type) {
            case KICK:
                return prefix + "§e" + executor + " §7kicked §f" + playerName + 
                       (details != null ? " §7- §f" + details : "");
            case BAN:
                return prefix + "§e" + executor + " §7banned §f" + playerName + 
                       (details != null ? " §7- §f" + details : "");
            case UNBAN:
                return prefix + "§e" + executor + " §7unbanned §f" + playerName + 
                       (details != null ? " §7- §f" + details : "");
            case WARN:
                return prefix + "§e" + executor + " §7warned §f" + playerName + 
                       (details != null ? " §7- §f" + details : "");
            case CLEAR_WARNINGS:
                return prefix + "§e" + executor + " §7cleared warnings for §f" + playerName;
            case REMOVE_WARNING:
                return prefix + "§e" + executor + " §7removed a warning from §f" + playerName +
                       (details != null ? " §7- §f" + details : "");
            case AUTOMOD_LINK:
                return prefix + "§cAutoMod §7blocked link from §f" + playerName + 
                       (details != null ? "§7: §f" + truncate(details, 50) : "");
            case AUTOMOD_SPAM:
                return prefix + "§cAutoMod §7blocked spam from §f" + playerName;
            case AUTOMOD_ADVERTISING:
                return prefix + "§cAutoMod §7blocked advertising from §f" + playerName + 
                       (details != null ? "§7: §f" + truncate(details, 50) : "");
            case AUTOMOD_SWEAR:
                return prefix + "§cAutoMod §7blocked swear from §f" + playerName + 
                       (details != null ? "§7: §f" + truncate(details, 50) : "");
            case AUTOMOD_CAPS:
                return prefix + "§cAutoMod §7blocked caps from §f" + playerName + 
                       (details != null ? "§7: §f" + truncate(details, 50) : "");
            case AUTOMOD_FLOOD:
                return prefix + "§cAutoMod §7blocked flood from §f" + playerName;
            case AUTOMOD_UNICODE:
                return prefix + "§cAutoMod §7blocked unicode from §f" + playerName + 
                       (details != null ? "§7: §f" + truncate(details, 50) : "");
            case MUTE:
                return prefix + "§e" + executor + " §7muted §f" + playerName +
                       (details != null ? " §7- §f" + details : "");
            case UNMUTE:
                return prefix + "§e" + executor + " §7unmuted §f" + playerName;
            case TEMPMUTE:
                return prefix + "§e" + executor + " §7temp-muted §f" + playerName +
                       (details != null ? " §7- §f" + details : "");
            case TEMPBAN:
                return prefix + "§e" + executor + " §7temp-banned §f" + playerName +
                       (details != null ? " §7- §f" + details : "");
            case IP_MISMATCH:
                // IP_MISMATCH shows "unknown" when no address is given, instead of omitting the
                // part.
                return prefix + "§c[IP MISMATCH] §f" + playerName + " §7logged in from unrecognized IP: §f" + (details != null ? details : "unknown");
            default:
                // Every current constant has its own case, so this line is reached only by a
                // constant added without one.
                return prefix + "§7" + type.getDisplayName() + " - " + playerName;
        }
    }
    
    /**
     * Keeps maxLength - 3 characters and adds "...", so the result is exactly maxLength long; e.g.
     * an 80-character text at 50 becomes 47 characters plus the dots. Callers pass only non-null
     * text.
     */
    private String truncate(String text, int maxLength) {
        if (text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength - 3) + "...";
    }
}

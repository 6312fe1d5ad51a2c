/*
 * Handles the /belrirex admin command: onCommand checks the belrirex.admin permission, then sends
 * the lowercased first argument to one private handler per subcommand. Whitelist edits go through
 * WhitelistService, IP checks and the API test go through IpCheckService, statistics come from the
 * plugin's protection stats object, and webhook commands use the Discord webhook service and
 * config.yml. Several handlers return at once and reply later, from the plugin executor or from a
 * future's callback, so replies can reach the sender after onCommand has returned. Player names
 * are turned into UUIDs by getOfflinePlayerSafe, which looks at online players first and then at
 * every offline player the server knows.
 */
package com.belrirex.commands;

import com.belrirex.BelriRex;
import com.belrirex.services.IpCheckService;
import com.belrirex.services.WhitelistService;
import com.belrirex.utils.Constants;
import com.belrirex.utils.MessageUtils;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Command handler for the BelriRex /belrirex command
 * Handles all administrative functions including whitelist management
 */
public class Whitelist implements CommandExecutor {

    /**
     * Kept for calls made on each use: the executor, config, debug logging, statistics and the
     * webhook service are all fetched through it when a handler runs.
     */
    private final BelriRex plugin;
    /**
     * Both services are captured once in the constructor, so the plugin must already have built
     * them before this handler is created.
     */
    private final WhitelistService whitelistService;
    private final IpCheckService ipCheckService;

    public Whitelist(BelriRex plugin) {
        this.plugin = plugin;
        this.whitelistService = plugin.getWhitelistService();
        this.ipCheckService = plugin.getIpCheckService();
    }

    /**
     * Permission is checked before any argument is read, so callers without belrirex.admin
     * learn nothing about the subcommands. Always returning true stops Bukkit from printing the
     * plugin.yml usage text on top of these messages.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check permissions
        if (!sender.hasPermission("belrirex.admin")) {
            MessageUtils.sendError(sender, "You don't have permission to use this command.");
            return true;
        }
        
        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }

        // Only the subcommand is lowercased, so "ADD" and "Add" both match "add", while args[1]
        // (player names, IPs, stats actions) is read as typed, or lowercased by its own handler.
        String subCommand = args[0].toLowerCase();

        // "remove" and "del" fall through to the same handler; any other word reaches default,
        // which reports it and then prints the full help.
        switch (subCommand) {
            case "add":
                handleAddCommand(sender, args);
                break;
            case "remove":
            case "del":
                handleRemoveCommand(sender, args);
                break;
            case "list":
                handleListCommand(sender);
                break;
            case "clear":
                handleClearCommand(sender);
                break;
            case "reload":
                handleReloadCommand(sender);
                break;
            case "status":
                handleStatusCommand(sender);
                break;
            case "validate":
                handleValidateCommand(sender);
                break;
            case "check":
                handleCheckCommand(sender, args);
                break;
            case "test":
                handleTestCommand(sender);
                break;
            case "stats":
                handleStatsCommand(sender, args);
                break;
            case "resetstats":
                handleResetStatsCommand(sender);
                break;
            case "webhook":
                handleWebhookCommand(sender, args);
                break;
            default:
                MessageUtils.sendError(sender, "Unknown subcommand: " + subCommand);
                sendHelpMessage(sender);
                break;
        }

        return true;
    }

    /**
     * Handles the add subcommand
     */
    private void handleAddCommand(CommandSender sender, String[] args) {
        // Exactly two arguments are required, so "add Steve extra" is rejected with the usage text
        // rather than having the extra word ignored.
        if (args.length != 2) {
            MessageUtils.sendError(sender, "Usage: /belrirex add <player>");
            return;
        }
        
        String playerName = args[1];
        
        // The name format is checked on the calling thread, before any async work, so a malformed
        // name never triggers a player lookup.
        if (!isValidUsername(playerName)) {
            MessageUtils.sendError(sender, "Invalid username: " + playerName);
            return;
        }
        
        // Get or check player UUID asynchronously
        CompletableFuture.runAsync(() -> {
            // This body runs on the plugin's executor, not on the command thread; onCommand has
            // already returned, and every reply below is sent from that executor thread.
            try {
                OfflinePlayer offlinePlayer = getOfflinePlayerSafe(playerName);
                
                // Null means no online player with this exact name and no known offline player
                // whose name matches ignoring case, so a name the server has never seen cannot be
                // added.
                if (offlinePlayer == null) {
                    MessageUtils.sendError(sender, "Player " + playerName + " not found. They may need to join the server first.");
                    return;
                }
                
                UUID playerUuid = offlinePlayer.getUniqueId();
                
                // Checking membership first turns a duplicate add into a warning; a false result
                // from addToWhitelist after this check is reported as a failure instead.
                if (whitelistService.isWhitelisted(playerUuid)) {
                    MessageUtils.sendWarning(sender, playerName + " is already whitelisted.");
                    return;
                }
                
                boolean added = whitelistService.addToWhitelist(playerUuid);
                if (added) {
                    MessageUtils.sendSuccess(sender, "Added " + playerName + " to the whitelist (bypasses IP checks).");
                    plugin.debug("Manual whitelist add: " + playerName + " (" + playerUuid + ")");
                } else {
                    MessageUtils.sendError(sender, "Failed to add " + playerName + " to the whitelist.");
                }
                
            } catch (Exception e) {
                // Any exception from the lookup or the service ends up here; if the exception has
                // no message the text reads "Error adding player: null", and the full exception
                // only goes to the debug log.
                MessageUtils.sendError(sender, "Error adding player: " + e.getMessage());
                plugin.debug("Error adding player to whitelist", e);
            }
        }, plugin.getExecutorService());
    }

    /**
     * Handles the remove subcommand
     */
    private void handleRemoveCommand(CommandSender sender, String[] args) {
        // Unlike add, remove does not run isValidUsername, so any name the server knows can be
        // removed even when it would fail the format check.
        if (args.length != 2) {
            MessageUtils.sendError(sender, "Usage: /belrirex remove <player>");
            return;
        }
        
        String playerName = args[1];
        
        // Get player UUID and remove asynchronously
        CompletableFuture.runAsync(() -> {
            try {
                OfflinePlayer offlinePlayer = getOfflinePlayerSafe(playerName);
                
                if (offlinePlayer == null) {
                    MessageUtils.sendError(sender, "Player " + playerName + " not found. They may need to join the server first.");
                    return;
                }
                
                UUID playerUuid = offlinePlayer.getUniqueId();
                
                // A UUID that is not on the whitelist gives a warning and skips
                // removeFromWhitelist altogether.
                if (!whitelistService.isWhitelisted(playerUuid)) {
                    MessageUtils.sendWarning(sender, playerName + " is not whitelisted.");
                    return;
                }
                
                boolean removed = whitelistService.removeFromWhitelist(playerUuid);
                if (removed) {
                    MessageUtils.sendSuccess(sender, "Removed " + playerName + " from the whitelist.");
                    plugin.debug("Manual whitelist remove: " + playerName + " (" + playerUuid + ")");
                    
                    // If player is online, they will now be subject to IP checks on next login
                    Player onlinePlayer = Bukkit.getPlayer(playerUuid);
                    // Bukkit.getPlayer(UUID) returns null for players not online; an online player
                    // is not kicked or rechecked here, and the sender is only warned that checks
                    // apply from the next connection.
                    if (onlinePlayer != null && onlinePlayer.isOnline()) {
                        MessageUtils.sendWarning(sender, playerName + " is currently online and will be subject to IP checks on next connection.");
                    }
                } else {
                    MessageUtils.sendError(sender, "Failed to remove " + playerName + " from the whitelist.");
                }
                
            } catch (Exception e) {
                MessageUtils.sendError(sender, "Error removing player: " + e.getMessage());
                plugin.debug("Error removing player from whitelist", e);
            }
        }, plugin.getExecutorService());
    }

    /**
     * Handles the list subcommand
     */
    private void handleListCommand(CommandSender sender) {
        // The set is fetched on the command thread, while the loop below iterates it later on the
        // executor thread; the count in the header is its size at this moment.
        Set<UUID> whitelist = whitelistService.getWhitelist();
        
        if (whitelist.isEmpty()) {
            MessageUtils.sendInfo(sender, "The whitelist is empty.");
            return;
        }
        
        sender.sendMessage(MessageUtils.createHeader("Whitelisted Players (" + whitelist.size() + ")"));
        sender.sendMessage("§7Players on this list bypass IP protection checks");
        
        // Get player names asynchronously for better performance
        CompletableFuture.runAsync(() -> {
            try {
                int count = 0;
                // count is incremented before it is printed, so entries are numbered from 1.
                for (UUID uuid : whitelist) {
                    // Looking up by UUID never needs a name; getName may still be null when the
                    // server stores no name for that UUID, which prints as "Unknown".
                    OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
                    String name = player.getName();
                    if (name == null) name = "Unknown";
                    
                    String status = player.isOnline() ? "§aOnline" : "§7Offline";
                    sender.sendMessage("§f" + (++count) + ". §e" + name + " §8(" + uuid + ") " + status);
                    
                    // Limit the number shown if the list gets too long
                    if (count >= 50 && whitelist.size() > 50) {
                        sender.sendMessage("§7... and " + (whitelist.size() - 50) + " more players");
                        break;
                    }
                }
            } catch (Exception e) {
                MessageUtils.sendError(sender, "Error listing players: " + e.getMessage());
                plugin.debug("Error listing whitelist", e);
            }
        }, plugin.getExecutorService());
    }

    /**
     * Handles the clear subcommand
     */
    private void handleClearCommand(CommandSender sender) {
        // The size is read before clearing so the success message can report how many entries were
        // removed; an empty list returns early and clearWhitelist is never called.
        int count = whitelistService.getWhitelistSize();
        
        if (count == 0) {
            MessageUtils.sendInfo(sender, "The whitelist is already empty.");
            return;
        }
        
        // clearWhitelist empties the whitelist itself and hands persistence to
        // saveWhitelistAsync. This method does not wait for the save to finish.
        whitelistService.clearWhitelist();
        
        MessageUtils.sendSuccess(sender, "Cleared " + count + " players from the whitelist.");
        MessageUtils.sendWarning(sender, "All players will now be subject to IP protection checks.");
        
        plugin.debug("Whitelist cleared by " + sender.getName());
    }

    /**
     * Handles the reload subcommand
     */
    private void handleReloadCommand(CommandSender sender) {
        // The plugin config is reloaded synchronously first, and the whitelist is then loaded
        // asynchronously; the success message reads the size only once that load has finished.
        MessageUtils.sendInfo(sender, "Reloading configuration and whitelist...");
        
        // Reload plugin configuration
        plugin.reloadPluginConfig();
        
        // Reload whitelist data
        whitelistService.loadWhitelistAsync().thenRun(() -> {
            // Runs on whichever thread completes the load future, so this message can arrive well
            // after the command returned.
            MessageUtils.sendSuccess(sender, "Configuration reloaded. " + 
                    whitelistService.getWhitelistSize() + " players loaded in whitelist.");
        }).exceptionally(throwable -> {
            // Because this is attached after thenRun, a failed load arrives wrapped in a
            // CompletionException, so getMessage usually includes the wrapped exception's class
            // name; an exception thrown while sending the success message also lands here.
            MessageUtils.sendError(sender, "Failed to reload whitelist: " + throwable.getMessage());
            plugin.debug("Error reloading whitelist", throwable);
            return null;
        });
    }

    /**
     * Handles the status subcommand
     */
    private void handleStatusCommand(CommandSender sender) {
        // Unlike most handlers, status runs entirely on the calling thread and sends all of its
        // lines before returning.
        sender.sendMessage(MessageUtils.createHeader("BelriRex Status"));
        
        // Plugin information
        sender.sendMessage("§f » Plugin Version: §a" + plugin.getDescription().getVersion());
        // The latest-version lookup is wrapped so that an exception prints fallback text instead
        // of ending the status output partway through.
        try {
            sender.sendMessage("§f » Latest Version: §e" + ipCheckService.getLatestVersion());
        } catch (Exception e) {
            sender.sendMessage("§f » Latest Version: §eCheck for updates manually");
        }
        
        // Whitelist information
        sender.sendMessage("§f » Whitelisted Players: §b" + whitelistService.getWhitelistSize());
        
        // API status
        sender.sendMessage("§f » API Status: " + (ipCheckService.isApiHealthy() ? "§aHealthy" : "§cUnhealthy"));
        
        // Configuration
        sender.sendMessage("§f » Debug Mode: " + (plugin.isDebugMode() ? "§aEnabled" : "§7Disabled"));
        
        // Protection settings
        sender.sendMessage("§f » Protection Settings:");
        sender.sendMessage("§f   - Block VPNs: " + (plugin.isBlockVpns() ? "§aEnabled" : "§cDisabled"));
        sender.sendMessage("§f   - Block Proxies: " + (plugin.isBlockProxies() ? "§aEnabled" : "§cDisabled"));
        sender.sendMessage("§f   - Block Tor: " + (plugin.isBlockTor() ? "§aEnabled" : "§cDisabled"));
        sender.sendMessage("§f   - Whitelist Bypass: " + (plugin.isWhitelistBypass() ? "§aEnabled" : "§cDisabled"));
        
        // Statistics
        if (plugin.getProtectionStats() != null) {
            sender.sendMessage("§f » Protection Statistics:");
            sender.sendMessage("§f   - Total Connections: §e" + plugin.getProtectionStats().getTotalConnections());
            // The block rate is printed as returned, with one decimal and a percent sign and no
            // scaling, e.g. 12.345 shows as "12.3%"; compare the risk score in check, which is
            // multiplied by 100.
            sender.sendMessage("§f   - Blocked: §c" + plugin.getProtectionStats().getBlockedConnections() + " §f(§6" + 
                String.format("%.1f%%", plugin.getProtectionStats().getBlockRate()) + "§f)");
            sender.sendMessage("§f   - Allowed: §a" + plugin.getProtectionStats().getAllowedConnections());
            sender.sendMessage("§f   - Bypassed: §b" + plugin.getProtectionStats().getWhitelistedBypasses());
            sender.sendMessage("§f   - VPN Blocks: §c" + plugin.getProtectionStats().getVpnBlocks());
            sender.sendMessage("§f   - Proxy Blocks: §c" + plugin.getProtectionStats().getProxyBlocks());
            sender.sendMessage("§f   - Tor Blocks: §c" + plugin.getProtectionStats().getTorBlocks());
            sender.sendMessage("§f   - API Failures: §e" + plugin.getProtectionStats().getApiFailures());
            // The average response time is shown only once at least one API request has been
            // counted.
            if (plugin.getProtectionStats().getApiRequestCount() > 0) {
                sender.sendMessage("§f   - Avg Response Time: §6" + String.format("%.1fms", plugin.getProtectionStats().getAverageApiResponseTime()));
            }
        }
        
        // Support links
        try {
            // Guarded like the version lookup, so a failure here still lets the webhook status
            // line be sent.
            sender.sendMessage("§f » Support: §b" + ipCheckService.getDiscordLink());
        } catch (Exception e) {
            sender.sendMessage("§f » Support: §bCheck plugin documentation");
        }
        
        // Discord webhook status
        sender.sendMessage("§f » Discord Webhook: " + (plugin.getDiscordWebhookService().isEnabled() ? "§aEnabled" : "§7Disabled"));
    }

    /**
     * Handles the validate subcommand
     */
    private void handleValidateCommand(CommandSender sender) {
        MessageUtils.sendInfo(sender, "Validating whitelist...");
        
        // The future yields a boolean: false is reported as a failed validation, while an
        // exception goes to the exceptionally branch with a different message.
        whitelistService.validateAndRepairWhitelist().thenAccept(success -> {
            if (success) {
                MessageUtils.sendSuccess(sender, "Whitelist validation completed successfully.");
            } else {
                MessageUtils.sendError(sender, "Whitelist validation failed.");
            }
        }).exceptionally(throwable -> {
            MessageUtils.sendError(sender, "Error during validation: " + throwable.getMessage());
            plugin.debug("Error validating whitelist", throwable);
            return null;
        });
    }

    /**
     * Handles the check subcommand - manually check an IP address
     */
    private void handleCheckCommand(CommandSender sender, String[] args) {
        // The IP argument is not checked for format here; the string goes to checkIpAddress
        // exactly as typed.
        if (args.length != 2) {
            MessageUtils.sendError(sender, "Usage: /belrirex check <ip>");
            return;
        }
        
        String ipAddress = args[1];
        
        MessageUtils.sendInfo(sender, "Checking IP address: " + ipAddress);
        
        // The result lines are sent from the thread that completes the check future, after this
        // method has returned.
        ipCheckService.checkIpAddress(ipAddress).thenAccept(result -> {
            sender.sendMessage(MessageUtils.createHeader("IP Check Result"));
            sender.sendMessage("§f » IP Address: §e" + result.getIpAddress());
            sender.sendMessage("§f » Country: §b" + result.getCountry());
            sender.sendMessage("§f » ISP: §b" + result.getIsp());
            sender.sendMessage("§f » Organization: §b" + result.getOrganization());
            // The risk score is scaled by 100 before formatting, so a score of 0.734 prints as
            // "73.4%".
            sender.sendMessage("§f » Risk Score: §6" + String.format("%.1f%%", result.getRiskScore() * 100));
            
            // Threat detection
            sender.sendMessage("§f » Threat Detection:");
            sender.sendMessage("§f   - VPN: " + (result.isVpn() ? "§cDetected" : "§aClean"));
            sender.sendMessage("§f   - Proxy: " + (result.isProxy() ? "§cDetected" : "§aClean"));
            sender.sendMessage("§f   - Tor: " + (result.isTor() ? "§cDetected" : "§aClean"));
            sender.sendMessage("§f   - Malicious: " + (result.isMalicious() ? "§cDetected" : "§aClean"));
            
            // Action
            sender.sendMessage("§f » Action: " + (result.shouldBlock() ? "§c§lBLOCK" : "§a§lALLOW"));
            // A reason line is added only for a BLOCK verdict; allowed IPs show the action line
            // alone.
            if (result.shouldBlock()) {
                sender.sendMessage("§f » Reason: §e" + result.getReason());
            }
            
        }).exceptionally(throwable -> {
            // Failures in the check, or in printing its result, arrive here, usually wrapped in a
            // CompletionException.
            MessageUtils.sendError(sender, "Error checking IP: " + throwable.getMessage());
            plugin.debug("Error checking IP address", throwable);
            return null;
        });
    }

    /**
     * Handles the test subcommand - test API connection
     */
    private void handleTestCommand(CommandSender sender) {
        MessageUtils.sendInfo(sender, "Testing API connection...");
        
        // true means the API answered; false gives the hint about the API key and connectivity,
        // while a thrown error is reported separately below.
        ipCheckService.testApiConnection().thenAccept(success -> {
            if (success) {
                MessageUtils.sendSuccess(sender, "API connection test successful!");
            } else {
                MessageUtils.sendError(sender, "API connection test failed. Check your API key and internet connection.");
            }
        }).exceptionally(throwable -> {
            MessageUtils.sendError(sender, "Error testing API: " + throwable.getMessage());
            plugin.debug("Error testing API connection", throwable);
            return null;
        });
    }

    /**
     * Handles the stats subcommand - show detailed statistics
     */
    private void handleStatsCommand(CommandSender sender, String[] args) {
        // The stats object is checked before the action argument is read, so every stats action,
        // including save and summary, needs it.
        if (plugin.getProtectionStats() == null) {
            MessageUtils.sendError(sender, "Statistics service not available.");
            return;
        }

        // A missing argument becomes "", and an unknown one such as "stats foo" also reaches
        // default, so both show the detailed display; arguments after args[1] are ignored.
        String action = args.length > 1 ? args[1].toLowerCase() : "";
        switch (action) {
            case "save":
                // The snapshot label records who asked for it by the sender's name.
                plugin.createStatsSnapshot("Manual snapshot by " + sender.getName());
                MessageUtils.sendSuccess(sender, "Statistics snapshot created.");
                return;
            case "file":
                // File.length() gives 0 for a missing file, and lastModified is read only when the
                // file exists, otherwise "never" is shown.
                File statsFile = plugin.getProtectionStats().getStatsFile();
                sender.sendMessage(MessageUtils.createHeader("Statistics File"));
                sender.sendMessage("§f » Path: §b" + statsFile.getAbsolutePath());
                sender.sendMessage("§f » Size: §b" + statsFile.length() + " bytes");
                sender.sendMessage("§f » Last Modified: §b" + (statsFile.exists() ? new Date(statsFile.lastModified()) : "never"));
                return;
            case "summary":
                // The summary text is sent as a single message, as returned by the plugin.
                sender.sendMessage(plugin.getStatsSummary());
                return;
            default:
                break;
        }
        
        // Detailed statistics display
        sender.sendMessage(MessageUtils.createHeader("BelriRex Detailed Statistics"));
        
        // Connection statistics
        sender.sendMessage("§e§lConnection Statistics:");
        sender.sendMessage("§f » Total Connections: §b" + plugin.getProtectionStats().getTotalConnections());
        sender.sendMessage("§f » Blocked Connections: §c" + plugin.getProtectionStats().getBlockedConnections());
        sender.sendMessage("§f » Allowed Connections: §a" + plugin.getProtectionStats().getAllowedConnections());
        sender.sendMessage("§f » Whitelist Bypasses: §d" + plugin.getProtectionStats().getWhitelistedBypasses());
        sender.sendMessage("§f » Block Rate: §6" + String.format("%.2f%%", plugin.getProtectionStats().getBlockRate()));
        
        sender.sendMessage("");
        
        // Threat breakdown
        sender.sendMessage("§e§lThreat Breakdown:");
        sender.sendMessage("§f » VPN Blocks: §c" + plugin.getProtectionStats().getVpnBlocks());
        sender.sendMessage("§f » Proxy Blocks: §c" + plugin.getProtectionStats().getProxyBlocks());
        sender.sendMessage("§f » Tor Blocks: §c" + plugin.getProtectionStats().getTorBlocks());
        // Wrapped with an empty catch, so an exception from this getter drops only this one line
        // and the rest of the display still prints.
        try {
            sender.sendMessage("§f » Malicious Blocks: §c" + plugin.getProtectionStats().getMaliciousBlocks());
        } catch (Exception e) {
        }
        
        sender.sendMessage("");
        
        // API performance
        sender.sendMessage("§e§lAPI Performance:");
        sender.sendMessage("§f » API Requests: §b" + plugin.getProtectionStats().getApiRequestCount());
        sender.sendMessage("§f » API Failures: §c" + plugin.getProtectionStats().getApiFailures());
        // The failure rate is computed only when requests exist; otherwise the double division by
        // zero would print NaN or Infinity. For example, 3 failures out of 120 requests gives 3 *
        // 100.0 / 120 = 2.50%.
        if (plugin.getProtectionStats().getApiRequestCount() > 0) {
            sender.sendMessage("§f » Average Response Time: §6" + 
                String.format("%.1fms", plugin.getProtectionStats().getAverageApiResponseTime()));
            
            // Calculate API failure rate
            double failureRate = (plugin.getProtectionStats().getApiFailures() * 100.0) / plugin.getProtectionStats().getApiRequestCount();
            sender.sendMessage("§f » API Failure Rate: §6" + String.format("%.2f%%", failureRate));
        }
        
        sender.sendMessage("");
        
        // Top countries
        sender.sendMessage("§e§lTop Countries (by connections):");
        // At most five countries are requested; on an empty map the placeholder line prints and
        // the forEach below prints nothing.
        Map<String, Long> topCountries = plugin.getProtectionStats().getTopCountries(5);
        if (topCountries.isEmpty()) {
            sender.sendMessage("§7   No connections recorded yet");
        }
        // Countries are printed in the order the returned map iterates them.
        topCountries.forEach((country, count) -> sender.sendMessage("§f » " + country + ": §b" + count));
    }

    /**
     * Handles the resetstats subcommand - reset all statistics
     */
    private void handleResetStatsCommand(CommandSender sender) {
        // Same null guard as stats, so reset does nothing and reports an error when there is no
        // stats object.
        if (plugin.getProtectionStats() == null) {
            MessageUtils.sendError(sender, "Statistics service not available.");
            return;
        }
        
        plugin.getProtectionStats().resetStats();
        MessageUtils.sendSuccess(sender, "Protection statistics have been reset.");
        
        plugin.debug("Statistics reset by " + sender.getName());
    }

    /**
     * Handles the webhook subcommand - Discord webhook management
     */
    private void handleWebhookCommand(CommandSender sender, String[] args) {
        // A bare "/belrirex webhook" lists the three webhook actions rather than giving an error.
        if (args.length < 2) {
            sender.sendMessage(MessageUtils.createHeader("Discord Webhook Commands"));
            sender.sendMessage(MessageUtils.createCommandUsage("/belrirex webhook test", "Test Discord webhook"));
            sender.sendMessage(MessageUtils.createCommandUsage("/belrirex webhook status", "Show webhook status"));
            sender.sendMessage(MessageUtils.createCommandUsage("/belrirex webhook reload", "Reload webhook configuration"));
            return;
        }
        
        // The action is lowercased like the main subcommand, so "TEST" matches "test".
        String subCommand = args[1].toLowerCase();
        
        switch (subCommand) {
            case "test":
                handleWebhookTestCommand(sender);
                break;
            case "status":
                handleWebhookStatusCommand(sender);
                break;
            case "reload":
                handleWebhookReloadCommand(sender);
                break;
            default:
                MessageUtils.sendError(sender, "Unknown webhook subcommand: " + subCommand);
                break;
        }
    }
    
    /**
     * Handles the webhook test subcommand
     */
    private void handleWebhookTestCommand(CommandSender sender) {
        MessageUtils.sendInfo(sender, "Testing Discord webhook...");
        
        // Check via reflection that the test message method exists before calling it
        try {
            // getMethod finds only a public, no-argument sendTestMessage on the service's runtime
            // class or its supertypes; if none exists it throws NoSuchMethodException and the
            // catch below shows status instead of sending.
            plugin.getDiscordWebhookService().getClass().getMethod("sendTestMessage");
            // The send is asynchronous, and the outcome is reported from the future's callback.
            plugin.getDiscordWebhookService().sendTestMessage().thenAccept(success -> {
                if (success) {
                    MessageUtils.sendSuccess(sender, "Discord webhook test message sent successfully!");
                } else {
                    MessageUtils.sendError(sender, "Failed to send webhook test message. Check your configuration.");
                }
            }).exceptionally(throwable -> {
                MessageUtils.sendError(sender, "Error testing webhook: " + throwable.getMessage());
                plugin.debug("Error testing Discord webhook", throwable);
                return null;
            });
        } catch (NoSuchMethodException e) {
            // In this fallback nothing is sent to Discord; the sender only sees the enabled flag
            // and a matching hint.
            MessageUtils.sendWarning(sender, "Test message method not available in this version.");
            MessageUtils.sendInfo(sender, "Webhook status: " + (plugin.getDiscordWebhookService().isEnabled() ? "§aEnabled" : "§cDisabled"));
            if (plugin.getDiscordWebhookService().isEnabled()) {
                MessageUtils.sendInfo(sender, "Webhook appears to be properly configured.");
            } else {
                MessageUtils.sendError(sender, "Webhook is not enabled. Check your configuration.");
            }
        }
    }
    
    /**
     * Handles the webhook status subcommand
     */
    private void handleWebhookStatusCommand(CommandSender sender) {
        sender.sendMessage(MessageUtils.createHeader("Discord Webhook Status"));
        
        sender.sendMessage("§f » Status: " + (plugin.getDiscordWebhookService().isEnabled() ? "§aEnabled" : "§cDisabled"));
        
        // The URL is read straight from config.yml, so "Configured" depends only on the key being
        // non-empty and can disagree with the enabled flag above.
        String webhookUrl = plugin.getConfig().getString("discord.webhookUrl");
        if (webhookUrl == null || webhookUrl.isEmpty()) {
            sender.sendMessage("§f » Webhook: §cNot configured");
        } else {
            sender.sendMessage("§f » Webhook: §aConfigured");
        }
        
        if (plugin.getDiscordWebhookService().isEnabled()) {
            FileConfiguration config = plugin.getConfig();
            sender.sendMessage("§f » Notification Settings:");
            
            // contains is checked so that an absent key shows this method's default rather than
            // getBoolean's false; the defaults are blocked on, allowed off, suspicious on, bypass
            // off and masking on.
            boolean notifyOnBlocked = config.contains("discord.notifyOnBlocked") ? config.getBoolean("discord.notifyOnBlocked") : true;
            sender.sendMessage("§f   - Blocked Connections: " + (notifyOnBlocked ? "§aEnabled" : "§cDisabled"));
            
            boolean notifyOnAllowed = config.contains("discord.notifyOnAllowed") ? config.getBoolean("discord.notifyOnAllowed") : false;
            sender.sendMessage("§f   - Allowed Connections: " + (notifyOnAllowed ? "§aEnabled" : "§cDisabled"));
            
            boolean notifyOnSuspicious = config.contains("discord.notifyOnSuspicious") ? config.getBoolean("discord.notifyOnSuspicious") : true;
            sender.sendMessage("§f   - Suspicious Connections: " + (notifyOnSuspicious ? "§aEnabled" : "§cDisabled"));
            
            boolean notifyOnWhitelistBypass = config.contains("discord.notifyOnWhitelistBypass") ? config.getBoolean("discord.notifyOnWhitelistBypass") : false;
            sender.sendMessage("§f   - Whitelist Bypasses: " + (notifyOnWhitelistBypass ? "§aEnabled" : "§cDisabled"));
            
            boolean maskIpAddresses = config.contains("discord.maskIpAddresses") ? config.getBoolean("discord.maskIpAddresses") : true;
            sender.sendMessage("§f   - IP Masking: " + (maskIpAddresses ? "§aEnabled" : "§cDisabled"));
        } else {
            // Shown whenever the service reports disabled, whether or not a URL is set.
            sender.sendMessage("§7Configure webhook URL in config.yml to enable notifications");
        }
    }
    
    /**
     * Handles the webhook reload subcommand
     */
    private void handleWebhookReloadCommand(CommandSender sender) {
        MessageUtils.sendInfo(sender, "Reloading Discord webhook configuration...");
        
        // Reload config and webhook service
        plugin.reloadConfig();
        // Runs after reloadConfig so the webhook service reads the freshly loaded file; this path
        // only re-reads the Bukkit config and the webhook settings and does not reload the
        // whitelist.
        plugin.getDiscordWebhookService().loadConfiguration();
        
        MessageUtils.sendSuccess(sender, "Discord webhook configuration reloaded.");
        
        // Show new status
        sender.sendMessage("§f » New Status: " + (plugin.getDiscordWebhookService().isEnabled() ? "§aEnabled" : "§cDisabled"));
    }

    /**
     * Sends the help message to the sender
     */
    private void sendHelpMessage(CommandSender sender) {
        // The help text is sent both for a bare /belrirex and after an unknown subcommand.
        sender.sendMessage(MessageUtils.createHeader("BelriRex Commands"));
        // Each line is built by createCommandUsage from a command string and a description, in the
        // same order as the switch in onCommand.
        sender.sendMessage(MessageUtils.createCommandUsage("/belrirex add <player>", "Add a player to IP protection whitelist"));
        sender.sendMessage(MessageUtils.createCommandUsage("/belrirex remove <player>", "Remove a player from whitelist"));
        sender.sendMessage(MessageUtils.createCommandUsage("/belrirex list", "List all whitelisted players"));
        sender.sendMessage(MessageUtils.createCommandUsage("/belrirex clear", "Clear the entire whitelist"));
        sender.sendMessage(MessageUtils.createCommandUsage("/belrirex reload", "Reload configuration and whitelist"));
        sender.sendMessage(MessageUtils.createCommandUsage("/belrirex status", "Show plugin and protection status"));
        sender.sendMessage(MessageUtils.createCommandUsage("/belrirex validate", "Validate and repair the whitelist"));
        sender.sendMessage(MessageUtils.createCommandUsage("/belrirex check <ip>", "Check an IP address for threats"));
        sender.sendMessage(MessageUtils.createCommandUsage("/belrirex test", "Test API connection"));
        sender.sendMessage(MessageUtils.createCommandUsage("/belrirex stats", "Show detailed protection statistics"));
        sender.sendMessage(MessageUtils.createCommandUsage("/belrirex stats save", "Create manual statistics snapshot"));
        sender.sendMessage(MessageUtils.createCommandUsage("/belrirex stats file", "View statistics file information"));
        sender.sendMessage(MessageUtils.createCommandUsage("/belrirex stats summary", "Show brief statistics summary"));
        sender.sendMessage(MessageUtils.createCommandUsage("/belrirex resetstats", "Reset protection statistics"));
        sender.sendMessage(MessageUtils.createCommandUsage("/belrirex webhook", "Manage Discord webhook notifications"));
    }

    /**
     * Validates if a username is acceptable
     */
    private boolean isValidUsername(String username) {
        // Null or whitespace-only input is rejected before the length check.
        if (username == null || username.trim().isEmpty()) {
            return false;
        }
        
        // Minecraft usernames are 3-16 characters, alphanumeric and underscores
        int length = username.length();
        // The bounds come from Constants and apply to the raw length, with no trimming.
        if (length < Constants.MIN_USERNAME_LENGTH || length > Constants.MAX_USERNAME_LENGTH) {
            return false;
        }
        
        // Only ASCII letters, digits and underscores pass, and matches() requires the whole string
        // to fit: "Steve_01" passes, "Ste-ve" fails.
        return username.matches("^[a-zA-Z0-9_]+$");
    }
    
    /**
     * Safely gets an OfflinePlayer by name, avoiding deprecated methods
     */
    private OfflinePlayer getOfflinePlayerSafe(String playerName) {
        // First check if player is online
        Player onlinePlayer = Bukkit.getPlayerExact(playerName);
        // An online player is returned directly, since Player is itself an OfflinePlayer.
        if (onlinePlayer != null) {
            return onlinePlayer;
        }
        
        // For offline players, search the players known to the server by name
        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            // Players with no stored name are skipped; the name comparison ignores case and the
            // first match is returned, scanning every player the server has on record.
            String name = offlinePlayer.getName();
            if (name != null && name.equalsIgnoreCase(playerName)) {
                return offlinePlayer;
            }
        }
        
        // Null tells both callers to report the player as not found.
        return null;
    }
}

/*
 * Screens each login before the player joins. The async pre-login handler records the attempt and
 * lets whitelisted players through when bypass is on. Otherwise it waits up to ten seconds for the
 * IP check service's result, then either disallows the login with a formatted kick message or
 * records it as allowed. Any exception on that path goes to one failure handler, which uses
 * configuration to decide whether to kick. After a join, if connection logging is enabled, a
 * second check runs on the plugin's executor and alerts online players who hold the notification
 * permission.
 */
package com.belrirex.listeners;

import com.belrirex.BelriRex;
import com.belrirex.services.DiscordWebhookService;
import com.belrirex.services.IpCheckService;
import com.belrirex.services.WhitelistService;

import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Player connection event listener for BelriRex.
 * <p>
 * This class handles player login events and performs IP address validation
 * to detect and block suspicious connections such as VPNs, proxies, Tor and
 * malicious IPs.
 */
public class PlayerConnectionListener implements Listener {

    /**
     * These services are captured once from the plugin, so the listener keeps using these
     * instances for its whole life.
     */
    private final BelriRex plugin;
    private final WhitelistService whitelistService;
    private final IpCheckService ipCheckService;
    private final DiscordWebhookService discordWebhookService;

    // Timeout for IP checking operations
    private static final int IP_CHECK_TIMEOUT_SECONDS = 10;

    // Permission for admin notifications
    private static final String PERMISSION_NOTIFICATIONS = "belrirex.notifications";

    /**
     * The plugin's service getters are called right away, so the plugin must have its whitelist,
     * IP check and webhook services ready before it builds this listener.
     */
    public PlayerConnectionListener(BelriRex plugin) {
        this.plugin = plugin;
        this.whitelistService = plugin.getWhitelistService();
        this.ipCheckService = plugin.getIpCheckService();
        this.discordWebhookService = plugin.getDiscordWebhookService();
    }

    /**
     * Handles the AsyncPlayerPreLoginEvent to perform IP address validation.
     * <p>
     * This event is fired asynchronously before a player joins the server,
     * making it suitable for performing network operations like IP checking.
     *
     * @param event The player pre-login event
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        // Skip processing if plugin is not fully loaded
        if (!plugin.isFullyLoaded()) {
            // Until the plugin reports it is fully loaded, logins pass with no check, no
            // statistics and no notifications.
            plugin.debug("Plugin not fully loaded, allowing connection");
            return;
        }

        UUID playerUuid = event.getUniqueId();
        String playerName = event.getName();
        InetAddress address = event.getAddress();
        // The textual host address is the key sent to the IP check service and the value shown in
        // logs, webhooks and admin messages.
        String ipAddress = address.getHostAddress();

        plugin.debug("Processing connection for player: " + playerName + " (" + playerUuid + ") from IP: " + ipAddress);

        // Everything inside this block shares one catch, including the statistics call and the
        // whitelist lookup, so an exception from any of them also goes through the
        // allowOnApiFailure decision.
        try {
            // Record the connection attempt
            plugin.getProtectionStats().recordConnection();

            // Check if player is whitelisted (bypass all checks)
            if (plugin.isWhitelistBypass() && whitelistService.isWhitelisted(playerUuid)) {
                // The whitelist is consulted only when bypass is enabled. Returning here skips the
                // IP check, so bypassed players are never counted as allowed or blocked.
                handleWhitelistBypass(playerName, playerUuid, ipAddress);
                return; // Allow connection immediately
            }

            // Perform IP check with timeout
            IpCheckService.IpCheckResult result = checkIpAddressSync(ipAddress);

            // Process the result
            if (result.shouldBlock()) {
                // Only shouldBlock() decides the outcome. A detected threat type with
                // shouldBlock() false takes the allowed path and is just logged there.
                handleBlockedConnection(event, playerName, playerUuid, ipAddress, result);
            } else {
                handleAllowedConnection(playerName, playerUuid, ipAddress, result);
            }

        } catch (Exception e) {
            // Timeouts and other failures from checkIpAddressSync arrive here as
            // RuntimeExceptions, together with any failure in the handlers above.
            handleApiFailure(event, playerName, playerUuid, ipAddress, e);
        }
    }

    /**
     * Handles player join events for logging and monitoring purposes.
     *
     * @param event The player join event
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // This runs at MONITOR priority, after the join has already happened, so it only observes
        // and never changes the outcome.
        Player player = event.getPlayer();

        // Skip if plugin is not fully loaded or the player's address is unknown
        if (!plugin.isFullyLoaded() || player.getAddress() == null) {
            // getAddress() can be null, and the next line dereferences it, so this guard must stay
            // in front of that line.
            return;
        }

        // player.getAddress() is a socket address; its inner InetAddress gives the same textual
        // form used at pre-login.
        String ipAddress = player.getAddress().getAddress().getHostAddress();

        // Log successful connection if enabled
        if (plugin.getConfig().getBoolean("protection.logConnections", false)) {
            // The check blocks for up to ten seconds, so it is submitted to the plugin's executor
            // instead of running in the join handler's thread.
            plugin.getExecutorService().submit(() -> {
                try {
                    logConnectionDetails(player, ipAddress);
                } catch (Exception e) {
                    plugin.debug("Failed to log connection details for " + player.getName(), e);
                }
            });
        }
    }

    /**
     * Handles when a whitelisted player bypasses IP checks.
     */
    private void handleWhitelistBypass(String playerName, UUID playerUuid, String ipAddress) {
        // A bypass still updates statistics and sends a Discord notification, so each whitelisted
        // login is recorded even though it is never checked.
        plugin.debug("Player " + playerName + " bypassed IP check (whitelisted)");
        plugin.getProtectionStats().recordWhitelistBypass();
        discordWebhookService.notifyWhitelistBypass(playerName, playerUuid.toString(), ipAddress);
    }

    /**
     * Handles when a player connection is blocked based on IP check results.
     */
    private void handleBlockedConnection(AsyncPlayerPreLoginEvent event, String playerName,
            UUID playerUuid, String ipAddress, IpCheckService.IpCheckResult result) {
        // Record blocking statistics
        plugin.getProtectionStats().recordBlock(result.getThreatType(), result.getCountry());
        // Statistics and the webhook are updated before the login is disallowed. If either throws,
        // the outer catch handles it and the kick below may never be set.
        discordWebhookService.notifyPlayerBlocked(playerName, playerUuid.toString(), ipAddress, result);

        // Block the connection
        String blockMessage = formatKickMessage(result);
        // KICK_OTHER with this text refuses the login and shows the message on the player's
        // disconnect screen. At HIGHEST priority this runs after lower-priority listeners have
        // acted.
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, blockMessage);

        // Log the blocked connection
        plugin.getLogger().warning(String.format(
                "Blocked connection from %s (%s) - %s (IP: %s, Country: %s, ISP: %s, Risk: %.1f%%)",
                playerName, playerUuid, result.getReason(), ipAddress,
                result.getCountry(), result.getIsp(), result.getRiskScore() * 100));

        // The warning above prints getRiskScore() times 100 with one decimal place, so a score of
        // 0.873 appears as "Risk: 87.3%".
        plugin.debug("Player " + playerName + " blocked: " + result.toString());
    }

    /**
     * Handles when a player connection is allowed based on IP check results.
     */
    private void handleAllowedConnection(String playerName, UUID playerUuid,
            String ipAddress, IpCheckService.IpCheckResult result) {
        // Record successful connection statistics
        plugin.getProtectionStats().recordAllow(result.getCountry());
        // An allowed login records its country and sends a webhook notification, whether or not a
        // threat was detected.
        discordWebhookService.notifyPlayerAllowed(playerName, playerUuid.toString(), ipAddress, result);

        plugin.debug("Player " + playerName + " allowed: " + result.toString());

        // If any threat type was detected but not blocked (due to settings),
        // log it
        if (result.getThreatType() != IpCheckService.IpCheckResult.ThreatType.NONE) {
            // A threat type other than NONE on this path means the result was not set to block.
            // The debug text attributes this to configuration.
            plugin.debug(String.format("Allowed connection from %s despite %s detection (disabled in config)",
                    playerName, result.getThreatType()));

            plugin.getLogger().info(String.format(
                    "Player %s connected with %s from %s (%s) - allowed by configuration",
                    playerName, result.getThreatType(), result.getCountry(), ipAddress));
        }
    }

    /**
     * Handles API failures during IP checking.
     */
    private void handleApiFailure(AsyncPlayerPreLoginEvent event, String playerName, UUID playerUuid,
            String ipAddress, Exception exception) {
        // The full exception, with its stack trace, goes to the server log at WARNING level, while
        // the player only sees a generic message.
        plugin.getLogger().log(Level.WARNING,
                "Error during IP check for " + playerName + " (" + ipAddress + ")", exception);
        plugin.getProtectionStats().recordApiFailure();

        // The default is true, so if the key is missing, a failed check lets the player in.
        boolean allowOnFailure = plugin.getConfig().getBoolean("protection.allowOnApiFailure", true);

        if (!allowOnFailure) {
            // Block the connection due to API failure
            String failureMessage = formatApiFailureKickMessage();
            // The same KICK_OTHER mechanism as a real block is used, but the message never states
            // a reason tied to the player's IP.
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, failureMessage);
            plugin.getLogger()
                    .warning("Blocked " + playerName + " due to API failure (allowOnApiFailure=false)");
        } else {
            // Allowed failures are recorded only in statistics and debug output; no allow
            // statistic or webhook is sent.
            plugin.debug("Allowed " + playerName + " despite API failure (allowOnApiFailure=true)");
        }
    }

    /**
     * Logs detailed connection information for monitoring purposes.
     */
    private void logConnectionDetails(Player player, String ipAddress) {
        try {
            // This is a separate lookup from the pre-login one and may use its own caching or
            // network call. A timeout or error here is caught below and only written to debug
            // output.
            IpCheckService.IpCheckResult result = checkIpAddressSync(ipAddress);

            // Log suspicious connections
            if (result.getThreatType() != IpCheckService.IpCheckResult.ThreatType.NONE
                    && !result.shouldBlock()) {
                // Only threats that were detected but not blocked are reported. The text uses
                // section-sign color codes, and the risk is scaled the same way, so 0.42 shows as
                // 42.0%.
                String logMessage = String.format(
                        "§e[BelriRex] §7Player §f%s §7connected with %s §7(§f%s§7, §f%s§7, Risk: §f%.1f%%§7)",
                        player.getName(),
                        formatThreatType(result.getThreatType()),
                        result.getCountry(),
                        result.getIsp(),
                        result.getRiskScore() * 100);

                // Notify online admins
                plugin.getServer().getOnlinePlayers().stream()
                        .filter(p -> p.hasPermission(PERMISSION_NOTIFICATIONS))
                        .forEach(p -> p.sendMessage(logMessage));

                // This message is logged whenever a report is built, even if no online player
                // holds the notification permission.
                plugin.debug("Notified admins about suspicious connection: " + player.getName());
            }

        } catch (Exception e) {
            plugin.debug("Failed to check IP for connection logging: " + ipAddress, e);
        }
    }

    /**
     * Performs IP checking with timeout protection.
     */
    private IpCheckService.IpCheckResult checkIpAddressSync(String ipAddress) {
        try {
            // checkIpAddress returns a future. get() blocks the calling thread until the future
            // completes or the timeout expires.
            CompletableFuture<IpCheckService.IpCheckResult> future = ipCheckService.checkIpAddress(ipAddress);
            // The timeout covers only this wait. The future itself is not cancelled when the
            // timeout expires.
            return future.get(IP_CHECK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            plugin.debug("IP check timeout for: " + ipAddress);
            // The TimeoutException is not attached as a cause. Callers see only the message text
            // with the ten-second limit.
            throw new RuntimeException("IP check timeout after " + IP_CHECK_TIMEOUT_SECONDS + " seconds");
        } catch (Exception e) {
            plugin.debug("IP check error for: " + ipAddress, e);
            // Execution failures, interruption and any other exception are wrapped with the
            // original as the cause, so the stack trace logged by handleApiFailure reaches back to
            // it.
            throw new RuntimeException("IP check failed: " + e.getMessage(), e);
        }
    }

    /**
     * Formats threat type for display.
     */
    private String formatThreatType(IpCheckService.IpCheckResult.ThreatType threatType) {
        // NONE and any constant without its own case fall through to "Unknown".
        switch (threatType) {
            case VPN:
                return "VPN";
            case PROXY:
                return "Proxy";
            case TOR:
                return "Tor";
            case MALICIOUS:
                return "Malicious IP";
            default:
                return "Unknown";
        }
    }

    /**
     * Formats the kick message for blocked connections.
     */
    private String formatKickMessage(IpCheckService.IpCheckResult result) {
        // The message is framed by two rule lines of repeated bar characters in bold red
        // formatting codes, with the title between them and a closing rule at the end.
        StringBuilder message = new StringBuilder();

        message.append("\u00a7c\u00a7l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\n");
        message.append("§c§l          Connection Blocked\n");
        message.append("\u00a7c\u00a7l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\n\n");

        // The service's reason text is placed after the title without changes.
        message.append("§fReason: §e").append(result.getReason()).append("\n\n");

        // Add specific information based on threat type
        appendThreatTypeMessage(message, result.getThreatType());

        // This blank line separates the threat explanation from the optional details block, which
        // may add nothing.
        message.append("\n");

        // Add connection details if available
        appendConnectionDetails(message, result);

        // Add contact information
        message.append("\n§fFor support: §b").append(getDiscordLink()).append("\n\n");

        // The closing rule has no trailing newline, so the message ends on the rule itself.
        message.append("\u00a7c\u00a7l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");

        return message.toString();
    }

    /**
     * Appends specific message based on threat type.
     */
    private void appendThreatTypeMessage(StringBuilder message,
            IpCheckService.IpCheckResult.ThreatType threatType) {
        // NONE and any other constant without its own case get the generic security-system text.
        switch (threatType) {
            case VPN:
                message.append("§fVPNs are not allowed on this server.\n");
                message.append("§fPlease disconnect from your VPN and try again.\n");
                break;
            case PROXY:
                message.append("§fProxies are not allowed on this server.\n");
                message.append("§fPlease use a direct connection and try again.\n");
                break;
            case TOR:
                message.append("§fTor connections are not allowed on this server.\n");
                message.append("§fPlease use a regular internet connection.\n");
                break;
            case MALICIOUS:
                message.append("§fYour IP address has been flagged as malicious.\n");
                message.append("§fIf you believe this is an error, please contact staff.\n");
                break;
            default:
                message.append("§fYour connection was blocked by our security system.\n");
                message.append("§fPlease contact staff if you believe this is an error.\n");
                break;
        }
    }

    /**
     * Appends connection details to the message.
     */
    private void appendConnectionDetails(StringBuilder message, IpCheckService.IpCheckResult result) {
        // Fields equal to the literal "Unknown" are left out. getCountry() and getIsp() must not
        // be null, because equals is called on them.
        if (!result.getCountry().equals("Unknown")) {
            message.append("§7Country: §f").append(result.getCountry()).append("\n");
        }
        if (!result.getIsp().equals("Unknown")) {
            message.append("§7ISP: §f").append(result.getIsp()).append("\n");
        }
        // A zero or negative risk score is left out; 0.5 is printed as "Risk Score: 50.0%".
        if (result.getRiskScore() > 0) {
            message.append("§7Risk Score: §f")
                    .append(String.format("%.1f%%", result.getRiskScore() * 100)).append("\n");
        }
    }

    /**
     * Gets the Discord link from the IP check service.
     */
    private String getDiscordLink() {
        // Any exception from the service is swallowed and replaced with fixed text, so building a
        // kick message never fails on this lookup.
        try {
            return ipCheckService.getDiscordLink();
        } catch (Exception e) {
            return "Check server website for support";
        }
    }

    /**
     * Formats the kick message for API failures.
     */
    private String formatApiFailureKickMessage() {
        // The frame and footer match formatKickMessage, but the body is fixed text that does not
        // depend on which exception occurred.
        StringBuilder message = new StringBuilder();

        message.append("\u00a7c\u00a7l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\n");
        message.append("§c§l          Connection Blocked\n");
        message.append("\u00a7c\u00a7l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\n\n");

        message.append("§fReason: §eProtection service temporarily unavailable\n\n");
        message.append("§fOur security system is currently experiencing issues.\n");
        message.append("§fPlease try connecting again in a few minutes.\n\n");
        message.append("§7If this problem persists, please contact server staff.\n");
        // The ID is the current time in milliseconds modulo 10000, which is always in 0 to 9999; a
        // time ending in ...1234567 gives API-TIMEOUT-4567.
        message.append("§7Error ID: API-TIMEOUT-").append(System.currentTimeMillis() % 10000).append("\n\n");

        message.append("§fFor support: §b").append(getDiscordLink()).append("\n\n");
        message.append("\u00a7c\u00a7l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");

        return message.toString();
    }
}

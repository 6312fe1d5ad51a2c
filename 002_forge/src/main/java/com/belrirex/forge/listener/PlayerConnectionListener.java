/*
 * Decides, on each server-player login, whether the connection may stay, using a fixed order of
 * checks. A stored ban from the warn manager is handled first. After that, a disabled check, a
 * socket address that is not an InetSocketAddress, a loopback, link-local or site-local address,
 * or a whitelist match each return early without any lookup. Only after all of these does it ask
 * the mod's API about the IP, and the verdict is reached in the async callback: country rules
 * first, then address flags, then risk level. From the whitelist step on, every outcome is both
 * logged and sent to a webhook.
 */
package com.belrirex.forge.listener;

import com.mojang.authlib.GameProfile;
import com.belrirex.forge.BelriRexMod;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Holds only the mod reference, and fetches each manager and the API through it on every event
 * rather than keeping its own copies.
 */
public class PlayerConnectionListener {
    private final BelriRexMod mod;

    public PlayerConnectionListener(BelriRexMod mod) {
        this.mod = mod;
    }

    /**
     * Runs for every login event, but only ServerPlayer entities are handled, because the profile,
     * connection and address are all read from ServerPlayer members.
     */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        GameProfile profile = player.m_36316_();
        String playerName = profile.getName();
        String uuid = profile.getId().toString();

        // Check ban status first (highest priority)
        if (mod.getWarnManager().isBanned(profile.getId())) {
            // An empty reasons list still gives the header and the closing line, just without the
            // numbered section. For example, reasons ["spam", "grief"] become lines numbered 1 and
            // 2.
            List<String> banReasons = mod.getWarnManager().getBanReasons(profile.getId());
            StringBuilder banMessage = new StringBuilder();
            banMessage.append("§4§l[BANNED]\n\n");
            banMessage.append("§cYou are banned from this server.\n\n");
            if (!banReasons.isEmpty()) {
                banMessage.append("§e§lReasons:\n");
                for (int i = 0; i < banReasons.size(); i++) {
                    banMessage.append("§7").append(i + 1).append(". §f").append(banReasons.get(i)).append("\n");
                }
            }
            banMessage.append("\n§7This ban is permanent.");
            // The ban text is passed to f_8906_.m_9942_ and the method returns. A banned player
            // therefore never reaches the config check or the IP lookup, even when checking is
            // disabled.
            player.f_8906_.m_9942_(Component.m_237113_(banMessage.toString()));
            mod.getLogger().info("Banned player " + playerName + " attempted to join.");
            return;
        }

        // Ban handling above runs whatever this flag says; the flag turns off only the IP-based
        // checks below.
        if (!mod.getConfigManager().isCheckEnabled()) {
            return;
        }

        SocketAddress socketAddress = player.f_8906_.f_9742_.m_129523_();
        // Any other address type gives no IP to check, so the login goes on with no further
        // checks.
        if (!(socketAddress instanceof InetSocketAddress)) {
            return;
        }

        InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
        InetAddress address = inetSocketAddress.getAddress();
        String ipAddress = address.getHostAddress();

        // Skip local/private IPs
        if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()) {
            mod.getLogger().info("Player " + playerName + " bypassed IP check (local/private IP: " + ipAddress + ")");
            return;
        }

        // Check whitelist
        if (mod.getWhitelistManager().isWhitelisted(playerName, profile.getId(), ipAddress)) {
            mod.getLogger().info("Player " + playerName + " bypassed IP check (whitelisted)");
            mod.getWebhookManager().sendWhitelistedWebhook(playerName, uuid, ipAddress);
            return;
        }

        // Check IP with API
        mod.getAPI().checkIP(ipAddress).thenAccept(result -> {
            // A null result counts as a failed lookup: it is logged and reported as an error
            // webhook, and the player is not blocked.
            if (result == null) {
                mod.getConfigManager().getMessage("api-error");
                mod.getLogger().warn("Failed to check IP for " + playerName + " (" + ipAddress + ")");
                mod.getWebhookManager().sendErrorWebhook(playerName, uuid, ipAddress, "API returned null result");
                return;
            }

            // Check if should block
            boolean shouldBlock = false;
            String reason = "";

            // Geo rules run first and set the reason. In blacklist mode a listed country blocks,
            // in whitelist mode an unlisted one blocks, and any other mode string blocks nothing.
            // For example, whitelist mode with ["DE"] and a result code "FR" blocks.
            if (mod.getConfigManager().isGeoBlockingEnabled()) {
                String countryCode = result.getCountryCode();
                String mode = mod.getConfigManager().getGeoBlockingMode();
                List<String> countries = mod.getConfigManager().getGeoBlockingCountries();

                if (mode.equalsIgnoreCase("blacklist") && countries.contains(countryCode)) {
                    shouldBlock = true;
                    reason = "Country blocked (" + result.getCountry() + ")";
                } else if (mode.equalsIgnoreCase("whitelist") && !countries.contains(countryCode)) {
                    shouldBlock = true;
                    reason = "Country not whitelisted (" + result.getCountry() + ")";
                }
            }

            // None of these flag checks runs once geo rules have blocked. Only the first enabled
            // match, in the order bogon, Tor, VPN, proxy, datacenter, sets the reason, so an
            // address flagged as both Tor and VPN is reported as Tor.
            if (!shouldBlock && result.isBogon() && mod.getConfigManager().shouldBlockBogon()) {
                shouldBlock = true;
                reason = "Bogon IP address";
            } else if (!shouldBlock && result.isTor() && mod.getConfigManager().shouldBlockTor()) {
                shouldBlock = true;
                reason = "Tor exit node detected";
            } else if (!shouldBlock && result.isVPN() && mod.getConfigManager().shouldBlockVPN()) {
                shouldBlock = true;
                reason = "VPN detected";
            } else if (!shouldBlock && result.isProxy() && mod.getConfigManager().shouldBlockProxy()) {
                shouldBlock = true;
                reason = "Proxy detected";
            } else if (!shouldBlock && result.isDatacenter() && mod.getConfigManager().shouldBlockDatacenter()) {
                shouldBlock = true;
                reason = "Datacenter IP";
            }

            // Thresholds reach upward: HIGH blocks HIGH and CRITICAL, MEDIUM blocks anything but
            // LOW and UNKNOWN, and LOW blocks anything but UNKNOWN. For example, threshold MEDIUM
            // with a result of HIGH blocks with reason "Medium+ risk IP (HIGH)". Comparison is
            // case-sensitive, and a threshold matching none of the three blocks nothing.
            if (!shouldBlock && mod.getConfigManager().isRiskLevelBlockingEnabled()) {
                String blockedRiskLevel = mod.getConfigManager().getBlockedRiskLevel();
                if (blockedRiskLevel.equals("HIGH") && 
                    (result.getRiskLevel().equals("HIGH") || result.getRiskLevel().equals("CRITICAL"))) {
                    shouldBlock = true;
                    reason = "High risk IP (" + result.getRiskLevel() + ")";
                } else if (blockedRiskLevel.equals("MEDIUM") && 
                           !result.getRiskLevel().equals("LOW") && 
                           !result.getRiskLevel().equals("UNKNOWN")) {
                    shouldBlock = true;
                    reason = "Medium+ risk IP (" + result.getRiskLevel() + ")";
                } else if (blockedRiskLevel.equals("LOW") && 
                           !result.getRiskLevel().equals("UNKNOWN")) {
                    shouldBlock = true;
                    reason = "Risk detected (" + result.getRiskLevel() + ")";
                }
            }

            // The connection-denied template has its {reason} and {risk} placeholders filled,
            // while the whole result object goes to the denied webhook.
            if (shouldBlock) {
                String kickMessage = mod.getConfigManager().getMessage("connection-denied")
                        .replace("{reason}", reason)
                        .replace("{risk}", result.getRiskLevel());
                player.f_8906_.m_9942_(Component.m_237113_(kickMessage));
                mod.getLogger().warn("Blocked " + playerName + " (" + ipAddress + ") - " + reason);
                mod.getWebhookManager().sendDeniedWebhook(playerName, uuid, ipAddress, result);
            } else {
                mod.getLogger().info("Allowed " + playerName + " (" + ipAddress + ") - Risk: " + result.getRiskLevel());
                mod.getWebhookManager().sendAcceptedWebhook(playerName, uuid, ipAddress, result);
            }
        }).exceptionally(e -> {
            mod.getLogger().error("Error checking IP for " + playerName + ": " + e.getMessage());
            mod.getWebhookManager().sendErrorWebhook(playerName, uuid, ipAddress, e.getMessage());
            return null;
        });
    }
}

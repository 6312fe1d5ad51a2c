/*
 * Builds and sends the plugin's chat text. Each message reads a template from the plugin
 * configuration under "messages." with a built-in default, fills {placeholders} by plain string
 * replacement, and then turns '&' colour codes into Adventure components for players or into
 * section-sign legacy strings for other senders. The only shared state is the static plugin
 * reference set by initialize. Until initialize is called, every lookup falls back to its default
 * text. The startup and setup banners are assembled line by line from these templates, and
 * buildStatsLine and formatNumber condense ProtectionStats into one summary line.
 */
package com.belrirex.utils;

import com.belrirex.BelriRex;
import com.belrirex.services.ProtectionStats;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class MessageUtils {

    private MessageUtils() {
    }

    private static final NamedTextColor PRIMARY = NamedTextColor.WHITE;
    private static final NamedTextColor SECONDARY = NamedTextColor.GRAY;
    private static final NamedTextColor SUCCESS = NamedTextColor.GREEN;
    private static final NamedTextColor WARNING = NamedTextColor.GOLD;
    private static final NamedTextColor ERROR = NamedTextColor.RED;
    private static final NamedTextColor ACCENT = NamedTextColor.AQUA;
    private static final NamedTextColor HIGHLIGHT = NamedTextColor.YELLOW;
    private static final NamedTextColor SEPARATOR = NamedTextColor.DARK_GRAY;

    /**
     * Stays null until initialize runs. While it is null, templates use their defaults,
     * formatKickMessage uses the constant Discord link and reloadMessages logs nothing.
     */
    private static BelriRex plugin;

    public static void initialize(BelriRex pluginInstance) {
        plugin = pluginInstance;
    }

    /**
     * The path gets the "messages." prefix, so "general.error" is read from
     * "messages.general.error". Bukkit's getString returns defaultMessage when that key is absent.
     * The configuration is read on every call, so edited values take effect without any caching
     * here.
     */
    private static String getConfigMessage(String path, String defaultMessage) {
        if (plugin != null) {
            return plugin.getConfig().getString("messages." + path, defaultMessage);
        }
        return defaultMessage;
    }

    /**
     * Interprets '&' colour and format codes, so "&cDenied" becomes a red "Denied" component.
     */
    private static Component parseMessage(String message) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(message);
    }

    /**
     * Round-trips through a component to swap '&' codes for section-sign codes, so "&aOK" comes
     * back as "§aOK" for senders that take plain strings.
     */
    private static String parseLegacyMessage(String message) {
        Component component = LegacyComponentSerializer.legacyAmpersand().deserialize(message);
        return LegacyComponentSerializer.legacySection().serialize(component);
    }

    /**
     * A Player receives a component. Any other sender gets the legacy section-sign string instead.
     */
    public static void sendMessage(CommandSender sender, String message) {
        if (sender instanceof Player) {
            sender.sendMessage(parseMessage(message));
        } else {
            sender.sendMessage(parseLegacyMessage(message));
        }
    }

    /**
     * Reads every line from configuration first and then sends them in order. The header line is
     * reused at both ends, and empty lines pad the block above and below.
     */
    public static void printMissingApiKeyMessage(CommandSender sender) {
        String headerLine = getConfigMessage("setup.header-line",
                "&8--------------------------------------------------");
        String title = getConfigMessage("setup.missing-api-title", "&cBelriRex API key is missing!");
        String instructions = getConfigMessage("setup.instructions", "&6To get a key for IP protection services:");
        String step1 = getConfigMessage("setup.step1", "&e1. Visit: https://guardlink.example/discord");
        String step2 = getConfigMessage("setup.step2", "&e2. Verify in the discord and in any channel do /license");
        String step3 = getConfigMessage("setup.step3", "&e3. Generate an API key");
        String configInstruction = getConfigMessage("setup.config-instruction", "&6Then paste the key into:");
        String configPath = getConfigMessage("setup.config-path", "&e→ plugins/BelriRex/config.yml");

        sendMessage(sender, "");
        sendMessage(sender, headerLine);
        sendMessage(sender, title);
        sendMessage(sender, instructions);
        sendMessage(sender, step1);
        sendMessage(sender, step2);
        sendMessage(sender, step3);
        sendMessage(sender, configInstruction);
        sendMessage(sender, configPath);
        sendMessage(sender, headerLine);
        sendMessage(sender, "");
    }

    /**
     * Sends the startup banner. The protection line is built from the three block flags and not
     * from configuration. The statistics line appears only when protectionStats is non-null. The
     * update lines appear only when a known, different latest version is given; otherwise the
     * up-to-date line is shown.
     */
    public static void displayStartupInfo(CommandSender sender,
                                          String pluginVersion,
                                          String serverVersion,
                                          int whitelistSize,
                                          String latestVersion,
                                          String discordLink,
                                          long startupLatency,
                                          boolean blockVpns,
                                          boolean blockProxies,
                                          boolean blockTor,
                                          ProtectionStats protectionStats) {
        String headerLine = getConfigMessage("startup.header-line",
                "&8--------------------------------------------------");
        String title = getConfigMessage("startup.title", "&f        BelriRex IP Protection Initialized      ");

        String apiKeyStatus = getConfigMessage("startup.api-key-status", "&f » &7API Key: &a✓ Present");
        String discordLine = getConfigMessage("startup.discord", "&f » &7Discord: &b{discord}")
                .replace("{discord}", discordLink);
        String pluginVersionLine = getConfigMessage("startup.plugin-version",
                "&f » &7Plugin Version: &a{version}")
                .replace("{version}", pluginVersion);
        String serverVersionLine = getConfigMessage("startup.server-version",
                "&f » &7Server Version: &e{version}")
                .replace("{version}", serverVersion);
        String whitelistLine = getConfigMessage("startup.whitelist-loaded",
                "&f » &7Whitelist Loaded: &d{count} players")
                .replace("{count}", String.valueOf(whitelistSize));

        // Each service name is green when blocked and red when not, so VPNs on and proxies off
        // gives "&aVPNs &7| &cProxies".
        String protectionStatus = String.format("&f » &7Protection: %s%s &7| %s%s &7| %s%s",
                blockVpns ? "&a" : "&c", "VPNs",
                blockProxies ? "&a" : "&c", "Proxies",
                blockTor ? "&a" : "&c", "Tor");

        String latencyLine = getConfigMessage("startup.latency", "&f » &7Startup Latency: &6{latency}ms")
                .replace("{latency}", String.valueOf(startupLatency));

        sendMessage(sender, "");
        sendMessage(sender, headerLine);
        sendMessage(sender, title);
        sendMessage(sender, headerLine);
        sendMessage(sender, apiKeyStatus);
        sendMessage(sender, discordLine);
        sendMessage(sender, pluginVersionLine);
        sendMessage(sender, serverVersionLine);
        sendMessage(sender, whitelistLine);
        sendMessage(sender, protectionStatus);

        if (protectionStats != null) {
            String statsLine = buildStatsLine(protectionStats);
            sendMessage(sender, statsLine);
        }

        // A null latestVersion short-circuits before pluginVersion is compared. The literal
        // "unknown" also counts as up to date. For example, "2.0.0" against "2.0.1" shows the
        // update lines, while "2.0.0" against "2.0.0" shows the up-to-date line.
        if (latestVersion != null && !pluginVersion.equalsIgnoreCase(latestVersion)
                && !"unknown".equalsIgnoreCase(latestVersion)) {
            String updateAvailable = getConfigMessage("startup.update-available",
                    "&c » A new version is available: {version}")
                    .replace("{version}", latestVersion);
            String downloadLink = getConfigMessage("startup.download-link",
                    "&6 » Download: https://modrinth.com/plugin/belrirex");
            sendMessage(sender, updateAvailable);
            sendMessage(sender, downloadLink);
        } else {
            String upToDate = getConfigMessage("startup.up-to-date", "&a » Plugin is up to date.");
            sendMessage(sender, upToDate);
        }

        sendMessage(sender, latencyLine);
        sendMessage(sender, headerLine);
        sendMessage(sender, "");
    }

    /**
     * The Player overloads share their templates with the CommandSender overloads, but they always
     * send a component. The message is inserted before parsing, so '&' codes inside it are
     * coloured too. String.replace rejects a null message with a NullPointerException.
     */
    public static void sendSuccess(Player player, String message) {
        String template = getConfigMessage("general.success", "&a✓ &f{message}");
        player.sendMessage(parseMessage(template.replace("{message}", message)));
    }

    public static void sendError(Player player, String message) {
        String template = getConfigMessage("general.error", "&c✗ {message}");
        player.sendMessage(parseMessage(template.replace("{message}", message)));
    }

    public static void sendWarning(Player player, String message) {
        String template = getConfigMessage("general.warning", "&6⚠ {message}");
        player.sendMessage(parseMessage(template.replace("{message}", message)));
    }

    public static void sendInfo(Player player, String message) {
        String template = getConfigMessage("general.info", "&bℹ &f{message}");
        player.sendMessage(parseMessage(template.replace("{message}", message)));
    }

    /**
     * Routes through sendMessage, so non-player senders get the legacy string form of the same
     * template.
     */
    public static void sendSuccess(CommandSender sender, String message) {
        String template = getConfigMessage("general.success", "&a✓ &f{message}");
        sendMessage(sender, template.replace("{message}", message));
    }

    public static void sendError(CommandSender sender, String message) {
        String template = getConfigMessage("general.error", "&c✗ {message}");
        sendMessage(sender, template.replace("{message}", message));
    }

    public static void sendWarning(CommandSender sender, String message) {
        String template = getConfigMessage("general.warning", "&6⚠ {message}");
        sendMessage(sender, template.replace("{message}", message));
    }

    public static void sendInfo(CommandSender sender, String message) {
        String template = getConfigMessage("general.info", "&bℹ &f{message}");
        sendMessage(sender, template.replace("{message}", message));
    }

    /**
     * Unlike createHeader, this returns the filled template still carrying '&' codes, so the
     * caller must convert it before display.
     */
    public static String formatMessage(String message) {
        String template = getConfigMessage("general.prefix", "&b[BelriRex] &f{message}");
        return template.replace("{message}", message);
    }

    public static void sendHeader(CommandSender sender, String title) {
        String template = getConfigMessage("general.header", "&8--- &b{title} &8---");
        String formatted = template.replace("{title}", title);
        sendMessage(sender, formatted);
    }

    public static void sendCommandUsage(CommandSender sender, String command, String description) {
        String template = getConfigMessage("general.command-usage", "&e{command} &7- &f{description}");
        String formatted = template
                .replace("{command}", command)
                .replace("{description}", description);
        sendMessage(sender, formatted);
    }

    /**
     * Returns the header with section-sign codes, ready for APIs that take plain strings.
     * sendHeader sends the same template instead.
     */
    public static String createHeader(String title) {
        String template = getConfigMessage("general.header", "&8--- &b{title} &8---");
        String formatted = template.replace("{title}", title);
        return parseLegacyMessage(formatted);
    }

    public static String createCommandUsage(String command, String description) {
        String template = getConfigMessage("general.command-usage", "&e{command} &7- &f{description}");
        String formatted = template
                .replace("{command}", command)
                .replace("{description}", description);
        return parseLegacyMessage(formatted);
    }

    /**
     * Sends the blocked-connection notice as separate chat lines, with empty components as
     * spacers. The header line frames the title and closes the block.
     */
    public static void sendIpBlocked(Player player, String reason, String threatType) {
        String headerLine = getConfigMessage("kick.header-line",
                "&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬");
        String title = getConfigMessage("kick.title", "&c              Connection Blocked");
        String threatLine = getConfigMessage("kick.threat-type", "&fThreat Type: &c{type}")
                .replace("{type}", threatType);
        String reasonLine = getConfigMessage("kick.reason", "&fReason: &6{reason}")
                .replace("{reason}", reason);
        String blockedServicesTitle = getConfigMessage("kick.blocked-services-title",
                "&fThis server blocks connections from:");
        String vpnService = getConfigMessage("kick.service-vpn", "&e• VPNs and Virtual Private Networks");
        String proxyService = getConfigMessage("kick.service-proxy", "&e• Proxy servers and anonymizers");
        String torService = getConfigMessage("kick.service-tor", "&e• Tor exit nodes");
        String maliciousService = getConfigMessage("kick.service-malicious", "&e• Known malicious IP addresses");
        String instruction = getConfigMessage("kick.instruction", "&fPlease use a direct internet connection.");

        player.sendMessage(parseMessage(""));
        player.sendMessage(parseMessage(headerLine));
        player.sendMessage(parseMessage(title));
        player.sendMessage(parseMessage(headerLine));
        player.sendMessage(parseMessage(""));
        player.sendMessage(parseMessage(threatLine));
        player.sendMessage(parseMessage(reasonLine));
        player.sendMessage(parseMessage(""));
        player.sendMessage(parseMessage(blockedServicesTitle));
        player.sendMessage(parseMessage(vpnService));
        player.sendMessage(parseMessage(proxyService));
        player.sendMessage(parseMessage(torService));
        player.sendMessage(parseMessage(maliciousService));
        player.sendMessage(parseMessage(""));
        player.sendMessage(parseMessage(instruction));
        player.sendMessage(parseMessage(""));
        player.sendMessage(parseMessage(headerLine));
        player.sendMessage(parseMessage(""));
    }

    /**
     * The replacements run in sequence: player, then threat, then country. Placeholder text inside
     * an earlier value is therefore itself replaced by a later step.
     */
    public static void sendConnectionAllowed(CommandSender sender, String playerName, String country, String threatType) {
        String template = getConfigMessage("admin.connection-allowed",
                "&e[BelriRex] &7Player &f{player} &7connected with {threat} &7(&f{country}&7)");
        String message = template
                .replace("{player}", playerName)
                .replace("{threat}", threatType)
                .replace("{country}", country);
        sendMessage(sender, message);
    }

    /**
     * Takes the same arguments as sendConnectionAllowed and substitutes them in the same order,
     * with a separate template.
     */
    public static void sendConnectionBlocked(CommandSender sender, String playerName, String country, String threatType) {
        String template = getConfigMessage("admin.connection-blocked",
                "&c[BelriRex] &7Blocked &f{player} &7({threat} from {country})");
        String message = template
                .replace("{player}", playerName)
                .replace("{threat}", threatType)
                .replace("{country}", country);
        sendMessage(sender, message);
    }

    public static void sendApiFailure(CommandSender sender, String reason) {
        String template = getConfigMessage("admin.api-failure", "&6[BelriRex] &cAPI Failure: &7{reason}");
        String message = template.replace("{reason}", reason);
        sendMessage(sender, message);
    }

    public static void sendWhitelistBypass(CommandSender sender, String playerName) {
        String template = getConfigMessage("admin.whitelist-bypass",
                "&d[BelriRex] &7Player &f{player} &7bypassed IP check (whitelisted)");
        String message = template.replace("{player}", playerName);
        sendMessage(sender, message);
    }

    /**
     * Returns one multi-line '&'-coded string, with lines split by \n, for use as kick text; it is
     * not converted here. The default text uses only {discord}. {reason}, {threat}, {country} and
     * {isp} change the result only when the configured template contains them.
     */
    public static String formatKickMessage(String reason, String threatType, String country, String isp) {
        String kickMessage = getConfigMessage("kick.full-message",
                "&8&l▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬\n" +
                        "&6&l             [*] BelriRex Security\n" +
                        "&8&l▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬\n\n" +
                        "&fHi there! We detected you're using a VPN or proxy.\n\n" +
                        "&7This server blocks the following for security:\n" +
                        "&6» &eVPN connections\n" +
                        "&6» &eProxy servers\n" +
                        "&6» &eTor networks\n" +
                        "&6» &eSuspicious IP addresses\n\n" +
                        "&f&l[!] &6How to connect:\n" +
                        "&7• Turn off your VPN/proxy software\n" +
                        "&7• Use your regular internet connection\n" +
                        "&7• Try connecting again\n\n" +
                        "&f&l[?] &6Need help?\n" +
                        "&7This keeps our community safe from spam and abuse.\n" +
                        "&7If this is a mistake, please contact our staff.\n\n" +
                        "&8» &6Support: &e{discord}\n" +
                        "&8» &6Protected by BelriRex Security\n\n" +
                        "&8&l▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬");

        // Starts from the constant so the placeholder is always filled, even when no plugin is
        // bound.
        String discordLink = Constants.DEFAULT_DISCORD_LINK;

        if (plugin != null) {
            // Any exception from getDiscordLink falls back to the constant rather than aborting
            // the kick message.
            try {
                discordLink = plugin.getDiscordLink();
            } catch (Exception e) {
                discordLink = Constants.DEFAULT_DISCORD_LINK;
            }
        }

        return kickMessage
                .replace("{reason}", reason)
                .replace("{threat}", threatType)
                .replace("{country}", country)
                .replace("{isp}", isp)
                .replace("{discord}", discordLink);
    }

    /**
     * Matching ignores case, so "vpn" and "Vpn" both map to the threats.vpn text. Unrecognised
     * types map to the unknown label. A null threatType throws when toUpperCase is called.
     */
    public static String getFriendlyThreatType(String threatType) {
        return switch (threatType.toUpperCase()) {
            case "VPN" -> getConfigMessage("threats.vpn", "VPN");
            case "PROXY" -> getConfigMessage("threats.proxy", "Proxy Server");
            case "TOR" -> getConfigMessage("threats.tor", "Tor Network");
            case "MALICIOUS" -> getConfigMessage("threats.malicious", "Malicious IP");
            default -> getConfigMessage("threats.unknown", "Unknown Threat");
        };
    }

    /**
     * Matching ignores case, and any unrecognised type is shown with the info style, the same as
     * "info".
     */
    public static void sendCommandFeedback(CommandSender sender, String type, String message) {
        switch (type.toLowerCase()) {
            case "success" -> sendSuccess(sender, message);
            case "error" -> sendError(sender, message);
            case "warning" -> sendWarning(sender, message);
            case "info" -> sendInfo(sender, message);
            default -> sendInfo(sender, message);
        }
    }

    /**
     * Returns the divider with section-sign codes. sendDivider reads the same key but sends it
     * through sendMessage.
     */
    public static String createDivider() {
        String divider = getConfigMessage("general.divider",
                "&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬");
        return parseLegacyMessage(divider);
    }

    public static void sendDivider(CommandSender sender) {
        String divider = getConfigMessage("general.divider",
                "&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬");
        sendMessage(sender, divider);
    }

    public static void sendBlankLine(CommandSender sender) {
        sendMessage(sender, "");
    }

    /**
     * Each line goes out as its own message through sendMessage. With no arguments, nothing is
     * sent.
     */
    public static void sendLines(CommandSender sender, String... lines) {
        for (String line : lines) {
            sendMessage(sender, line);
        }
    }

    public static void sendListItem(CommandSender sender, String item) {
        String template = getConfigMessage("general.list-item", "&7• &f{item}");
        String formatted = template.replace("{item}", item);
        sendMessage(sender, formatted);
    }

    /**
     * The number is inserted as plain decimal text before the item, so 3 and "Reload" give "&73.
     * &fReload".
     */
    public static void sendNumberedItem(CommandSender sender, int number, String item) {
        String template = getConfigMessage("general.numbered-item", "&7{number}. &f{item}");
        String formatted = template
                .replace("{number}", String.valueOf(number))
                .replace("{item}", item);
        sendMessage(sender, formatted);
    }

    /**
     * Only converts '&' codes to section-sign codes; no template or placeholder is applied.
     */
    public static String getFormattedMessage(String message) {
        return parseLegacyMessage(message);
    }

    /**
     * Builds a fixed-format line that is not read from configuration.
     */
    private static String buildStatsLine(ProtectionStats stats) {
        long totalConnections = stats.getTotalConnections();
        long blockedConnections = stats.getBlockedConnections();
        double blockRate = stats.getBlockRate();

        // Returns early with a fixed notice when there are no connections, so the rate and counts
        // are skipped entirely.
        if (totalConnections == 0) {
            return "&f » &7Statistics: &eNo connections yet";
        }

        String totalFormatted = formatNumber(totalConnections);
        String blockedFormatted = formatNumber(blockedConnections);

        String blockRateColor;
        // Colours the rate red at 10% or more, gold from 5% up to 10%, and green below 5%. For
        // example, 1500 total with 90 blocked and a rate of 6.0 yields "1.5K", "90" and a gold
        // "6.0%".
        if (blockRate >= 10.0) {
            blockRateColor = "&c";
        } else if (blockRate >= 5.0) {
            blockRateColor = "&6";
        } else {
            blockRateColor = "&a";
        }

        // The format already supplies the '&', so only the colour code letter is passed
        return String.format("&f » &7Statistics: &e%s &7total, &c%s &7blocked &8(&%s%.1f%%&8), &a%s &7allowed",
                totalFormatted, blockedFormatted, blockRateColor.substring(1), blockRate,
                formatNumber(stats.getAllowedConnections()));
    }

    /**
     * Uses one decimal place with K or M suffixes, so 999 stays "999", 1500 gives "1.5K" and
     * 2_345_678 gives "2.3M". String.format uses the default locale, so the decimal separator may
     * vary.
     */
    private static String formatNumber(long number) {
        if (number >= 1_000_000) {
            return String.format("%.1fM", number / 1_000_000.0);
        } else if (number >= 1_000) {
            return String.format("%.1fK", number / 1_000.0);
        } else {
            return String.valueOf(number);
        }
    }

    /**
     * Templates are read from configuration on each call, so there is no cache to clear; this only
     * logs a debug line when a plugin is bound.
     */
    public static void reloadMessages() {
        if (plugin != null) {
            plugin.debug("MessageUtils messages reloaded from configuration");
        }
    }
}

/*
 * Registers the /belrirex admin command tree and the /pc and /protect aliases. Each subcommand
 * hands its parsed arguments to a private static handler. The handler gets the mod singleton,
 * reads or changes whitelist, warning and ban state through its managers, or queries the IP API,
 * and reports back to the command source. The stats, version, check and kick handlers are
 * asynchronous: they return 1 straight away and print, or kick, only when the API future
 * completes. Most player-targeted handlers need the player online; unban and clearwarnings also
 * accept a UUID through findUUID.
 */
package com.belrirex.forge.command;

import com.electronwill.nightconfig.core.Config;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.belrirex.forge.BelriRexMod;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * /belrirex admin command registration
 */
public class BelriRexCommand {

    /**
     * Builds the whole /belrirex tree in one call. The requires predicate on the root gates
     * every subcommand below it, and the root's own executes runs the help when no subcommand is
     * given. The string() arguments take one word or a quoted phrase. The greedyString() reasons
     * take the rest of the input, so they must stay the last argument in their branch.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // This root is registered first because the alias registrations below look it up by name
        // with getChild at the moment they run, so the node must already exist. Every executes
        // lambda only forwards the parsed strings, and the handler's int becomes the command's
        // result: 1 on paths that reach the end, 0 where a handler gives up early.
        dispatcher.register(
            Commands.m_82127_("belrirex")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("reload")
                    .executes(context -> executeReload(context)))
                .then(Commands.m_82127_("stats")
                    .executes(context -> executeStats(context)))
                .then(Commands.m_82127_("version")
                    .executes(context -> executeVersion(context)))
                .then(Commands.m_82127_("list")
                    .executes(context -> executeList(context)))
                .then(Commands.m_82127_("check")
                    .then(Commands.m_82129_("target", StringArgumentType.string())
                        .executes(context -> executeCheck(context, StringArgumentType.getString(context, "target")))))
                .then(Commands.m_82127_("kick")
                    .then(Commands.m_82129_("player", StringArgumentType.string())
                        .executes(context -> executeKick(context, StringArgumentType.getString(context, "player")))))
                .then(Commands.m_82127_("warn")
                    .then(Commands.m_82129_("player", StringArgumentType.string())
                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                            .executes(context -> executeWarn(context, StringArgumentType.getString(context, "player"), StringArgumentType.getString(context, "reason"))))))
                .then(Commands.m_82127_("warnings")
                    .then(Commands.m_82129_("player", StringArgumentType.string())
                        .executes(context -> executeWarnings(context, StringArgumentType.getString(context, "player")))))
                .then(Commands.m_82127_("ban")
                    .then(Commands.m_82129_("player", StringArgumentType.string())
                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                            .executes(context -> executeBan(context, StringArgumentType.getString(context, "player"), StringArgumentType.getString(context, "reason"))))))
                .then(Commands.m_82127_("unban")
                    .then(Commands.m_82129_("player", StringArgumentType.string())
                        .executes(context -> executeUnban(context, StringArgumentType.getString(context, "player")))))
                .then(Commands.m_82127_("clearwarnings")
                    .then(Commands.m_82129_("player", StringArgumentType.string())
                        .executes(context -> executeClearWarnings(context, StringArgumentType.getString(context, "player")))))
                .then(Commands.m_82127_("whitelist")
                    .then(Commands.m_82127_("add")
                        .then(Commands.m_82127_("player")
                            .then(Commands.m_82129_("name", StringArgumentType.string())
                                .executes(context -> executeWhitelistAdd(context, "player", StringArgumentType.getString(context, "name")))))
                        .then(Commands.m_82127_("uuid")
                            .then(Commands.m_82129_("uuid", StringArgumentType.string())
                                .executes(context -> executeWhitelistAdd(context, "uuid", StringArgumentType.getString(context, "uuid")))))
                        .then(Commands.m_82127_("ip")
                            .then(Commands.m_82129_("ip", StringArgumentType.string())
                                .executes(context -> executeWhitelistAdd(context, "ip", StringArgumentType.getString(context, "ip")))))
                    )
                    .then(Commands.m_82127_("remove")
                        .then(Commands.m_82127_("player")
                            .then(Commands.m_82129_("name", StringArgumentType.string())
                                .executes(context -> executeWhitelistRemove(context, "player", StringArgumentType.getString(context, "name")))))
                        .then(Commands.m_82127_("uuid")
                            .then(Commands.m_82129_("uuid", StringArgumentType.string())
                                .executes(context -> executeWhitelistRemove(context, "uuid", StringArgumentType.getString(context, "uuid")))))
                        .then(Commands.m_82127_("ip")
                            .then(Commands.m_82129_("ip", StringArgumentType.string())
                                .executes(context -> executeWhitelistRemove(context, "ip", StringArgumentType.getString(context, "ip")))))
                    )
                )
                .executes(context -> executeHelp(context))
        );

        // Aliases: /pc and /protect redirect to /belrirex
        dispatcher.register(
            Commands.m_82127_("pc")
                .requires(source -> source.m_6761_(2))
                .redirect(dispatcher.getRoot().getChild("belrirex"))
        );

        // Both /pc and /protect redirect to the /belrirex node already in the tree, so they take
        // the full tree built above.
        dispatcher.register(
            Commands.m_82127_("protect")
                .requires(source -> source.m_6761_(2))
                .redirect(dispatcher.getRoot().getChild("belrirex"))
        );
    }

    /**
     * Reloads the config, whitelist and warning managers in that order and then reports success to
     * the source.
     */
    private static int executeReload(CommandContext<CommandSourceStack> context) {
        BelriRexMod mod = BelriRexMod.getInstance();
        
        // Nothing here catches exceptions, so if one reload throws, the later reloads do not run
        // and the success line is never sent.
        mod.getConfigManager().reloadConfig();
        mod.getWhitelistManager().reloadWhitelist();
        mod.getWarnManager().reloadWarnings();
        
        // The second argument is true here and on the whitelist add/remove and clearwarnings
        // confirmations. Listings, lookups and the warn, ban and unban reports pass false.
        context.getSource().m_288197_(() -> Component.m_237113_("§aBelriRex configuration reloaded!"), true);
        
        return 1;
    }

    /**
     * This runs for a bare /belrirex with no subcommand. It only prints text and changes no
     * state.
     */
    private static int executeHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        source.m_288197_(() -> Component.m_237113_("§6§l=== BelriRex Commands ==="), false);
        source.m_288197_(() -> Component.m_237113_("§e/belrirex reload §7- Reload configuration"), false);
        source.m_288197_(() -> Component.m_237113_("§e/belrirex whitelist add <player|uuid|ip> <value> §7- Add to whitelist"), false);
        source.m_288197_(() -> Component.m_237113_("§e/belrirex whitelist remove <player|uuid|ip> <value> §7- Remove from whitelist"), false);
        source.m_288197_(() -> Component.m_237113_("§e/belrirex list §7- List whitelisted entries"), false);
        source.m_288197_(() -> Component.m_237113_("§e/belrirex check <player|ip> §7- Check an IP address"), false);
        source.m_288197_(() -> Component.m_237113_("§e/belrirex kick <player> §7- Kick player with IP analysis"), false);
        source.m_288197_(() -> Component.m_237113_("§e/belrirex warn <player> <reason> §7- Warn a player"), false);
        source.m_288197_(() -> Component.m_237113_("§e/belrirex warnings <player> §7- View player warnings"), false);
        source.m_288197_(() -> Component.m_237113_("§e/belrirex ban <player> <reason> §7- Ban a player"), false);
        // Unban and clearwarnings accept a UUID because they resolve their argument through
        // findUUID rather than through an online lookup alone.
        source.m_288197_(() -> Component.m_237113_("§e/belrirex unban <player|uuid> §7- Unban a player"), false);
        source.m_288197_(() -> Component.m_237113_("§e/belrirex clearwarnings <player|uuid> §7- Clear a player's warnings and ban"), false);
        source.m_288197_(() -> Component.m_237113_("§e/belrirex stats §7- View API statistics"), false);
        source.m_288197_(() -> Component.m_237113_("§e/belrirex version §7- View version information"), false);
        
        return 1;
    }

    /**
     * Prints a loading line and returns 1 before any statistics arrive. The rest runs in the
     * callback once getStatistics completes. A null result gives the failure line. No
     * exceptionally handler is chained here, so if the future completes exceptionally the callback
     * is skipped and only the loading line is shown.
     */
    private static int executeStats(CommandContext<CommandSourceStack> context) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        
        source.m_288197_(() -> Component.m_237113_("§eLoading API statistics..."), false);
        
        mod.getAPI().getStatistics().thenAccept(stats -> {
            if (stats == null) {
                source.m_288197_(() -> Component.m_237113_("§cFailed to fetch API statistics."), false);
                return;
            }
            
            source.m_288197_(() -> Component.m_237113_("§6§l=== API Statistics (Global) ==="), false);
            
            // Account info
            source.m_288197_(() -> Component.m_237113_("§ePlan: §f" + stats.get("plan")), false);
            // The rate limit line needs the value to be both present and non-empty. The other
            // values are concatenated directly, so a missing key prints as the text "null", for
            // example "Plan: null".
            if (stats.get("rate_limit") != null && !stats.get("rate_limit").isEmpty()) {
                source.m_288197_(() -> Component.m_237113_("§eRate Limit: §f" + stats.get("rate_limit") + " req/min"), false);
            }
            
            // Today's usage
            if (stats.containsKey("today_total_requests")) {
                // Each usage block is gated on one key only. If today_total_requests is present
                // but today_cached_hits is not, the block still prints and its second line reads
                // "Cached Hits: null".
                source.m_288197_(() -> Component.m_237113_(""), false);
                source.m_288197_(() -> Component.m_237113_("§6§l=== Today's Usage ==="), false);
                source.m_288197_(() -> Component.m_237113_("§eTotal Requests: §f" + stats.get("today_total_requests")), false);
                source.m_288197_(() -> Component.m_237113_("§eCached Hits: §f" + stats.get("today_cached_hits")), false);
            }
            
            // Total usage
            if (stats.containsKey("total_requests")) {
                source.m_288197_(() -> Component.m_237113_(""), false);
                source.m_288197_(() -> Component.m_237113_("§6§l=== All-Time Usage ==="), false);
                source.m_288197_(() -> Component.m_237113_("§eTotal Requests: §f" + stats.get("total_requests")), false);
                source.m_288197_(() -> Component.m_237113_("§eTotal Cached Hits: §f" + stats.get("total_cached_hits")), false);
            }
            
            // These closing lines print whenever stats is non-null, whichever usage blocks
            // appeared above.
            source.m_288197_(() -> Component.m_237113_(""), false);
            source.m_288197_(() -> Component.m_237113_("§7For personalized stats, visit:"), false);
            source.m_288197_(() -> Component.m_237113_("§b§nhttps://dashboard.example"), false);
            source.m_288197_(() -> Component.m_237113_("§7Go to Dashboard > API Keys"), false);
        });
        
        return 1;
    }

    /**
     * The mod, platform and game version lines come from string literals. Only the API version is
     * fetched, through the same getStatistics call that the stats command uses.
     */
    private static int executeVersion(CommandContext<CommandSourceStack> context) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        
        source.m_288197_(() -> Component.m_237113_("§6§l=== BelriRex Version Info ==="), false);
        source.m_288197_(() -> Component.m_237113_("§eMod Version: §f1.0.5-dev"), false);
        source.m_288197_(() -> Component.m_237113_("§ePlatform: §fForge"), false);
        source.m_288197_(() -> Component.m_237113_("§eMinecraft Version: §f1.20.1"), false);
        source.m_288197_(() -> Component.m_237113_("§eLoading API version..."), false);
        
        mod.getAPI().getStatistics().thenAccept(stats -> {
            // A null result and a map without api_version both lead to the "Unavailable" line. As
            // with stats, an exceptional completion leaves only the loading line.
            if (stats != null && stats.containsKey("api_version")) {
                source.m_288197_(() -> Component.m_237113_("§eAPI Version: §f" + stats.get("api_version")), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("§eAPI Version: §cUnavailable"), false);
            }
        });
        
        return 1;
    }

    /**
     * Prints the three whitelist collections from the whitelist manager, each under a header with
     * its size. They appear in the order the manager returns them, and an empty list prints
     * "None".
     */
    private static int executeList(CommandContext<CommandSourceStack> context) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        
        source.m_288197_(() -> Component.m_237113_("§6§l=== BelriRex Whitelist ==="), false);
        
        // Players
        List<String> players = mod.getWhitelistManager().getWhitelistedPlayers();
        source.m_288197_(() -> Component.m_237113_("§eWhitelisted Players §7(" + players.size() + ")§e:"), false);
        if (players.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("  §7None"), false);
        } else {
            for (String player : players) {
                // The enhanced-for variable is effectively final within each iteration, so the
                // lambda captures it directly without a copy.
                source.m_288197_(() -> Component.m_237113_("  §f- " + player), false);
            }
        }
        
        // UUIDs
        List<String> uuids = mod.getWhitelistManager().getWhitelistedUUIDs();
        source.m_288197_(() -> Component.m_237113_("§eWhitelisted UUIDs §7(" + uuids.size() + ")§e:"), false);
        if (uuids.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("  §7None"), false);
        } else {
            for (String uuid : uuids) {
                source.m_288197_(() -> Component.m_237113_("  §f- " + uuid), false);
            }
        }
        
        // IPs
        List<String> ips = mod.getWhitelistManager().getWhitelistedIPs();
        source.m_288197_(() -> Component.m_237113_("§eWhitelisted IPs §7(" + ips.size() + ")§e:"), false);
        if (ips.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("  §7None"), false);
        } else {
            for (String ip : ips) {
                source.m_288197_(() -> Component.m_237113_("  §f- " + ip), false);
            }
        }
        
        return 1;
    }

    private static int executeCheck(CommandContext<CommandSourceStack> context, String target) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        
        // Determine if target is a player name or IP
        String ipToCheck;
        ServerPlayer player = null;
        
        // Any exception from the lookup is treated as "no player", so player stays null and
        // control falls through to the IP branch.
        try {
            player = source.m_81377_().m_6846_().m_11255_(target);
        } catch (Exception e) {
            // Not a valid player name
        }
        
        if (player != null) {
            // Target is a player, get their IP
            ipToCheck = ((InetSocketAddress) player.f_8906_.f_9742_.m_129523_()).getAddress().getHostAddress();
            // The copy is needed because player is reassigned inside the try, so it is not
            // effectively final and cannot be captured by the lambda.
            ServerPlayer finalPlayer = player;
            source.m_288197_(() -> Component.m_237113_("§eChecking IP for player §f" + finalPlayer.m_7755_().getString() + "§e..."), false);
        } else {
            // Target is an IP address
            ipToCheck = target;
            source.m_288197_(() -> Component.m_237113_("§eChecking IP §f" + target + "§e..."), false);
        }
        
        // The command has already returned 1 by the time this callback runs. A null result is
        // reported as an API error, and a non-null one prints every field the result exposes.
        mod.getAPI().checkIP(ipToCheck).thenAccept(result -> {
            if (result == null) {
                source.m_288197_(() -> Component.m_237113_("§cFailed to check IP. API error."), false);
                return;
            }
            
            source.m_288197_(() -> Component.m_237113_("§6§l=== IP Check Results ==="), false);
            source.m_288197_(() -> Component.m_237113_("§eIP Address: §f" + result.getIpAddress()), false);
            source.m_288197_(() -> Component.m_237113_("§eRisk Level: §f" + result.getRiskLevel()), false);
            source.m_288197_(() -> Component.m_237113_("§eCountry: §f" + result.getCountry()), false);
            source.m_288197_(() -> Component.m_237113_("§eCity: §f" + result.getCity()), false);
            source.m_288197_(() -> Component.m_237113_("§eCompany: §f" + result.getCompany()), false);
            source.m_288197_(() -> Component.m_237113_("§eVPN: §f" + (result.isVPN() ? "Yes" : "No")), false);
            source.m_288197_(() -> Component.m_237113_("§eProxy: §f" + (result.isProxy() ? "Yes" : "No")), false);
            source.m_288197_(() -> Component.m_237113_("§eDatacenter: §f" + (result.isDatacenter() ? "Yes" : "No")), false);
            source.m_288197_(() -> Component.m_237113_("§eBogon: §f" + (result.isBogon() ? "Yes" : "No")), false);
            source.m_288197_(() -> Component.m_237113_("§eTor: §f" + (result.isTor() ? "Yes" : "No")), false);
            source.m_288197_(() -> Component.m_237113_("§eMobile: §f" + (result.isMobile() ? "Yes" : "No")), false);
        });
        
        return 1;
    }

    /**
     * Kicks an online player with a message built from the IP check. The disconnect waits for the
     * API, so the player stays connected until checkIP completes. A result gives a detailed
     * message, while a null result or a failed future gives the same generic message.
     */
    private static int executeKick(CommandContext<CommandSourceStack> context, String playerName) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        
        // Find player
        ServerPlayer player = null;
        try {
            player = source.m_81377_().m_6846_().m_11255_(playerName);
        } catch (Exception e) {
            // Not a valid player name
        }
        
        // Returns 0 without calling the API when the name does not match an online player.
        if (player == null) {
            source.m_288197_(() -> Component.m_237113_("§cPlayer not found or not online."), false);
            return 0;
        }
        
        // Get player's IP
        String ipAddress = ((InetSocketAddress) player.f_8906_.f_9742_.m_129523_()).getAddress().getHostAddress();
        
        // The IP is derived the same way as in executeCheck and the login listener: the socket
        // address's host address, so IPv6 addresses stay whole.
        ServerPlayer finalPlayer = player;
        source.m_288197_(() -> Component.m_237113_("§eKicking §f" + finalPlayer.m_7755_().getString() + " §eand checking their IP..."), false);
        
        // Check IP and generate kick message
        mod.getAPI().checkIP(ipAddress).thenAccept(result -> {
            // With a null result there is no analysis to show, so the player is disconnected with
            // fixed text and the admin sees "(API check failed)".
            if (result == null) {
                // Fallback kick if API fails
                finalPlayer.f_8906_.m_9942_(Component.m_237113_(
                    "§c§lKicked by Administrator\n" +
                    "§7Your connection was manually terminated."
                ));
                source.m_288197_(() -> Component.m_237113_("§aKicked §f" + finalPlayer.m_7755_().getString() + " §7(API check failed)"), false);
                return;
            }
            
            // Generate detailed kick message
            StringBuilder kickMessage = new StringBuilder();
            kickMessage.append("§c§lKicked by Administrator\n\n");
            kickMessage.append("§7IP Analysis:\n");
            kickMessage.append("§eRisk Level: §f").append(result.getRiskLevel()).append("\n");
            kickMessage.append("§eCountry: §f").append(result.getCountry()).append("\n");
            
            if (result.isVPN()) {
                kickMessage.append("§c✘ VPN Detected\n");
            }
            if (result.isProxy()) {
                kickMessage.append("§c✘ Proxy Detected\n");
            }
            if (result.isTor()) {
                kickMessage.append("§c✘ Tor Detected\n");
            }
            if (result.isDatacenter()) {
                kickMessage.append("§c✘ Datacenter IP\n");
            }
            
            finalPlayer.f_8906_.m_9942_(Component.m_237113_(kickMessage.toString()));
            
            // The admin summary shows the VPN, Proxy and Tor flags but not the datacenter flag
            // that the kick message can include.
            source.m_288197_(() -> Component.m_237113_("§a§lKicked §f" + finalPlayer.m_7755_().getString()), false);
            source.m_288197_(() -> Component.m_237113_("§7IP: §f" + result.getIpAddress()), false);
            source.m_288197_(() -> Component.m_237113_("§7Risk: §f" + result.getRiskLevel()), false);
            source.m_288197_(() -> Component.m_237113_("§7Country: §f" + result.getCountry()), false);
            source.m_288197_(() -> Component.m_237113_("§7VPN: §f" + (result.isVPN() ? "§cYes" : "§aNo")), false);
            source.m_288197_(() -> Component.m_237113_("§7Proxy: §f" + (result.isProxy() ? "§cYes" : "§aNo")), false);
            source.m_288197_(() -> Component.m_237113_("§7Tor: §f" + (result.isTor() ? "§cYes" : "§aNo")), false);
            
        }).exceptionally(ex -> {
            // Fallback kick on error
            finalPlayer.f_8906_.m_9942_(Component.m_237113_(
                "§c§lKicked by Administrator\n" +
                "§7Your connection was manually terminated."
            ));
            // This handler is attached to the stage that thenAccept returns. It therefore runs
            // both when checkIP fails and when the callback above throws, and in the latter case a
            // disconnect may already have been sent before this fallback one.
            source.m_288197_(() -> Component.m_237113_("§aKicked §f" + finalPlayer.m_7755_().getString() + " §7(Error checking IP)"), false);
            // exceptionally must produce a value of the stage's type, which is Void here, so the
            // handler returns null.
            return null;
        });
        
        // Returns 1 once the check is started, whatever the eventual outcome of the kick.
        return 1;
    }

    /**
     * type is always one of the three literals passed from register. The switch has no default, so
     * any other string would do nothing and still return 1. Player names and IPs are stored as
     * typed, and only UUIDs are parsed first.
     */
    private static int executeWhitelistAdd(CommandContext<CommandSourceStack> context, String type, String value) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        
        switch (type) {
            case "player":
                mod.getWhitelistManager().addPlayer(value);
                source.m_288197_(() -> Component.m_237113_("§aAdded player §f" + value + " §ato whitelist."), true);
                break;
            case "uuid":
                try {
                    // Malformed UUID text, such as "abc", makes UUID.fromString throw
                    // IllegalArgumentException. That is caught, nothing is stored, and the method
                    // still returns 1.
                    UUID uuid = UUID.fromString(value);
                    mod.getWhitelistManager().addUUID(uuid);
                    source.m_288197_(() -> Component.m_237113_("§aAdded UUID §f" + value + " §ato whitelist."), true);
                } catch (IllegalArgumentException e) {
                    source.m_288197_(() -> Component.m_237113_("§cInvalid UUID format."), false);
                }
                break;
            case "ip":
                mod.getWhitelistManager().addIP(value);
                source.m_288197_(() -> Component.m_237113_("§aAdded IP §f" + value + " §ato whitelist."), true);
                break;
        }
        
        return 1;
    }

    /**
     * Mirrors executeWhitelistAdd. The success line is printed after each remove call without
     * checking whether the entry was present.
     */
    private static int executeWhitelistRemove(CommandContext<CommandSourceStack> context, String type, String value) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        
        switch (type) {
            case "player":
                mod.getWhitelistManager().removePlayer(value);
                source.m_288197_(() -> Component.m_237113_("§aRemoved player §f" + value + " §afrom whitelist."), true);
                break;
            case "uuid":
                try {
                    UUID uuid = UUID.fromString(value);
                    mod.getWhitelistManager().removeUUID(uuid);
                    source.m_288197_(() -> Component.m_237113_("§aRemoved UUID §f" + value + " §afrom whitelist."), true);
                } catch (IllegalArgumentException e) {
                    source.m_288197_(() -> Component.m_237113_("§cInvalid UUID format."), false);
                }
                break;
            case "ip":
                mod.getWhitelistManager().removeIP(value);
                source.m_288197_(() -> Component.m_237113_("§aRemoved IP §f" + value + " §afrom whitelist."), true);
                break;
        }
        
        return 1;
    }
    
    /**
     * Warns an online player and escalates on the stored count after the new warning: 1 sends chat
     * lines only, 2 kicks the player, and 3 or more bans and kicks them. Offline players get a
     * "not found" message and a 0 result.
     */
    private static int executeWarn(CommandContext<CommandSourceStack> context, String playerName, String reason) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        
        // Find player
        ServerPlayer target = null;
        try {
            target = source.m_81377_().m_6846_().m_11255_(playerName);
        } catch (Exception e) {
            // Not a valid player name
        }
        
        if (target == null) {
            source.m_288197_(() -> Component.m_237113_("§cPlayer not found or not online."), false);
            return 0;
        }
        
        UUID targetUUID = target.m_20148_();
        String issuer = source.m_81368_();
        
        // Add warning
        mod.getWarnManager().addWarning(targetUUID, reason, issuer);
        // The count is read after addWarning, so it includes this warning. A player with no prior
        // warnings gets 1 and the chat-only branch.
        int warningCount = mod.getWarnManager().getWarningCount(targetUUID);
        
        ServerPlayer finalTarget = target;
        source.m_288197_(() -> Component.m_237113_("§aWarned §f" + finalTarget.m_7755_().getString() + " §afor: §f" + reason), false);
        // The "/3" is fixed text, so a count above three would print as, for example, "4/3".
        source.m_288197_(() -> Component.m_237113_("§7Warning count: §f" + warningCount + "/3"), false);
        
        // Apply actions based on warning count
        if (warningCount == 1) {
            // The first warning only sends chat lines to the player and keeps them connected.
            target.m_213846_(Component.m_237113_("§c§l[WARNING]"));
            target.m_213846_(Component.m_237113_("§eYou have been warned by " + issuer));
            target.m_213846_(Component.m_237113_("§eReason: §f" + reason));
            target.m_213846_(Component.m_237113_("§cPlease behave or further action will be taken."));
            target.m_213846_(Component.m_237113_("§7Warning: 1/3"));
        } else if (warningCount == 2) {
            // The second warning disconnects the player with the issuer, reason and a notice that
            // one more warning leads to a ban.
            StringBuilder kickMessage = new StringBuilder();
            kickMessage.append("§c§l[FINAL WARNING - KICKED]\n\n");
            kickMessage.append("§eYou have been kicked by ").append(issuer).append("\n");
            kickMessage.append("§eReason: §f").append(reason).append("\n\n");
            kickMessage.append("§c§lYou have ONE more chance!\n");
            kickMessage.append("§cOne more warning and you will be §4§lPERMANENTLY BANNED§c!\n\n");
            kickMessage.append("§7Warnings: 2/3");
            
            target.f_8906_.m_9942_(Component.m_237113_(kickMessage.toString()));
            source.m_288197_(() -> Component.m_237113_("§e" + finalTarget.m_7755_().getString() + " has been kicked (2nd warning)"), false);
        } else if (warningCount >= 3) {
            // Ban player
            List<Config> warnings = mod.getWarnManager().getWarningsList(targetUUID);
            // Every stored reason is collected in the order getWarningsList returns them and
            // passed to banPlayer. With warnings a, b and c, the ban gets [a, b, c] and the
            // message lists "1. a", "2. b", "3. c".
            List<String> reasons = warnings.stream()
                .map(w -> (String) w.get("reason"))
                .collect(Collectors.toList());
            
            // The ban is recorded before the disconnect below, so it is already stored by the time
            // the player could try to rejoin.
            mod.getWarnManager().banPlayer(targetUUID, reasons);
            
            StringBuilder banMessage = new StringBuilder();
            banMessage.append("§4§l[PERMANENTLY BANNED]\n\n");
            banMessage.append("§cYou have been banned for receiving 3 warnings.\n\n");
            banMessage.append("§e§lYour warnings:\n");
            // i + 1 turns the zero-based index into the numbering shown to the player, starting at
            // 1.
            for (int i = 0; i < warnings.size(); i++) {
                Config warning = warnings.get(i);
                banMessage.append("§7").append(i + 1).append(". §f").append((String) warning.get("reason")).append("\n");
            }
            banMessage.append("\n§7This ban is permanent and cannot be appealed automatically.");
            
            target.f_8906_.m_9942_(Component.m_237113_(banMessage.toString()));
            
            source.m_288197_(() -> Component.m_237113_("§c§l" + finalTarget.m_7755_().getString() + " has been BANNED (3rd warning - automatic ban)"), false);
        }
        
        return 1;
    }
    
    /**
     * Shows an online player's warning count, ban state and each warning with its date, reason and
     * issuer. It returns 0 when the name does not match anyone online.
     */
    private static int executeWarnings(CommandContext<CommandSourceStack> context, String playerName) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        
        // Find player by name (only works for online players)
        ServerPlayer target = null;
        try {
            target = source.m_81377_().m_6846_().m_11255_(playerName);
        } catch (Exception e) {
            // Not a valid player name
        }
        
        if (target == null) {
            source.m_288197_(() -> Component.m_237113_("§cPlayer not found or not online. Note: This command only works for online players."), false);
            return 0;
        }
        
        UUID targetUUID = target.m_20148_();
        List<Config> warnings = mod.getWarnManager().getWarningsList(targetUUID);
        boolean isBanned = mod.getWarnManager().isBanned(targetUUID);
        
        // The header repeats the name as typed in the command, not the player's own name, so its
        // letter case follows the input.
        source.m_288197_(() -> Component.m_237113_("§6§l=== Warnings for " + playerName + " ==="), false);
        source.m_288197_(() -> Component.m_237113_("§eTotal Warnings: §f" + warnings.size()), false);
        source.m_288197_(() -> Component.m_237113_("§eBanned: §f" + (isBanned ? "§cYes" : "§aNo")), false);
        
        if (warnings.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("§7No warnings found."), false);
        } else {
            source.m_288197_(() -> Component.m_237113_(""), false);
            // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
            // Dates are formatted in the JVM's default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
            for (int i = 0; i < warnings.size(); i++) {
                Config warning = warnings.get(i);
                // The value is read through Number because a stored number can come back as
                // Integer or Long. The Date constructor treats it as milliseconds since the epoch.
                long timestamp = ((Number) warning.get("timestamp")).longValue();
                String reason = warning.get("reason");
                String issuer = warning.get("issuer");
                String date = dateFormat.format(new Date(timestamp));
                
                // i changes on each pass, so this copy gives the lambda an effectively final
                // value.
                int index = i;
                source.m_288197_(() -> Component.m_237113_("§e#" + (index + 1) + " §7- §f" + date), false);
                source.m_288197_(() -> Component.m_237113_("  §7Reason: §f" + reason), false);
                source.m_288197_(() -> Component.m_237113_("  §7Warned by: §f" + issuer), false);
            }
        }
        
        return 1;
    }
    
    /**
     * Bans an online player directly with one reason, whatever their warning count, and then
     * disconnects them. Their stored warnings are left as they are.
     */
    private static int executeBan(CommandContext<CommandSourceStack> context, String playerName, String reason) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        
        // Find player
        ServerPlayer target = null;
        try {
            target = source.m_81377_().m_6846_().m_11255_(playerName);
        } catch (Exception e) {
            // Not a valid player name
        }
        
        if (target == null) {
            source.m_288197_(() -> Component.m_237113_("§cPlayer not found or not online."), false);
            return 0;
        }
        
        UUID targetUUID = target.m_20148_();
        
        // Ban player (add to permanent ban list)
        List<String> reasons = new ArrayList<>();
        reasons.add(reason);
        // banPlayer takes a list of reasons, so the single reason is wrapped in a one-element
        // list. On the warning path it receives every warning's reason instead.
        mod.getWarnManager().banPlayer(targetUUID, reasons);
        
        StringBuilder banMessage = new StringBuilder();
        banMessage.append("§4§l[BANNED]\n\n");
        banMessage.append("§cYou have been banned by an administrator.\n");
        banMessage.append("§eReason: §f").append(reason).append("\n\n");
        banMessage.append("§7This ban is permanent.");
        
        ServerPlayer finalTarget = target;
        target.f_8906_.m_9942_(Component.m_237113_(banMessage.toString()));
        
        source.m_288197_(() -> Component.m_237113_("§c" + finalTarget.m_7755_().getString() + " has been banned."), false);
        source.m_288197_(() -> Component.m_237113_("§7Reason: §f" + reason), false);
        
        return 1;
    }
    
    /**
     * Resolves the argument by online name or by UUID, returns 0 if that UUID is not banned, and
     * otherwise lifts only the ban.
     */
    private static int executeUnban(CommandContext<CommandSourceStack> context, String playerName) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        
        // A banned player is disconnected at login, so an offline player is given by UUID
        UUID targetUUID = findUUID(source, playerName);
        // findUUID has already told the source why it failed, so this returns 0 without a further
        // message.
        if (targetUUID == null) {
            return 0;
        }
        
        if (!mod.getWarnManager().isBanned(targetUUID)) {
            source.m_288197_(() -> Component.m_237113_("§c" + playerName + " is not banned."), false);
            return 0;
        }
        
        mod.getWarnManager().unbanPlayer(targetUUID);
        
        source.m_288197_(() -> Component.m_237113_("§a" + playerName + " has been unbanned."), false);
        source.m_288197_(() -> Component.m_237113_("§7Note: Their warnings have not been cleared. Use §e/belrirex clearwarnings " + playerName + " §7to clear warnings."), false);
        
        return 1;
    }

    /**
     * Has no ban or existence check, so it reports success, with the true flag, even for a UUID
     * that has no stored entry.
     */
    private static int executeClearWarnings(CommandContext<CommandSourceStack> context, String playerName) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        
        UUID targetUUID = findUUID(source, playerName);
        if (targetUUID == null) {
            return 0;
        }
        
        // This removes the player's whole entry, so a ban is lifted with the warnings.
        mod.getWarnManager().clearWarnings(targetUUID);
        source.m_288197_(() -> Component.m_237113_("§aCleared warnings for §f" + playerName + "§a."), true);
        
        return 1;
    }
    
    /**
     * The UUID of the online player with this name, else the argument read as a UUID, else null
     * (after telling the source).
     */
    private static UUID findUUID(CommandSourceStack source, String playerOrUUID) {
        // An online player's name takes precedence over UUID parsing. "Steve" online gives Steve's
        // UUID, "Steve" offline fails parsing and returns null after the message, and
        // "123e4567-e89b-12d3-a456-426614174000" is parsed directly.
        ServerPlayer target = source.m_81377_().m_6846_().m_11255_(playerOrUUID);
        if (target != null) {
            return target.m_20148_();
        }
        try {
            return UUID.fromString(playerOrUUID);
        } catch (IllegalArgumentException e) {
            source.m_288197_(() -> Component.m_237113_("§cPlayer not found or not online. For an offline player, give their UUID."), false);
            return null;
        }
    }
}

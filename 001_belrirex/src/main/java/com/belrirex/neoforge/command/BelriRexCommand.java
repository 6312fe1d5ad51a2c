/*
 * Registers the /belrirex moderation command tree with Brigadier and runs each subcommand in a
 * static handler. A handler reads its arguments, resolves a player, calls into the mod's managers
 * and prints colour-coded chat lines back to the sender. Every handler gets the mod through
 * BelriRexMod.getInstance() and works through its whitelist, warning, alert, report, config and
 * updater managers, so those must exist before any command runs. Handlers that need the remote IP
 * service (check, kick, stats, version, health) start an asynchronous request and print results
 * from its callback, while the rest print before returning. Player targets are looked up online by
 * name first, and several handlers fall back to parsing a UUID or to a name stored by the warning
 * manager.
 */
package com.belrirex.neoforge.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.belrirex.forge.api.BelriRexAPI;
import com.belrirex.forge.api.IPCheckResult;
import com.belrirex.neoforge.BelriRexMod;
import com.belrirex.neoforge.alerts.AlertManager;
import com.belrirex.neoforge.alerts.AlertType;
import com.belrirex.neoforge.report.ReportManager;
import com.belrirex.neoforge.storage.MigrationResult;
import com.belrirex.neoforge.storage.MigrationService;
import com.belrirex.neoforge.storage.MySQLStorageProvider;
import com.belrirex.neoforge.storage.StorageProvider;
import com.belrirex.neoforge.storage.TomlStorageProvider;
import com.belrirex.neoforge.update.AutoUpdater;
import com.belrirex.neoforge.util.DateUtils;
import com.belrirex.neoforge.util.DurationUtils;
import com.belrirex.neoforge.util.IPMaskUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Brigadier command tree for /belrirex, with /pc and /protect as aliases. Every handler returns
 * 1 when the command is accepted and 0 when it is rejected. Handlers that call the API return 1 as
 * soon as the request is started, before any result arrives.
 */
public class BelriRexCommand {

    /**
     * Adds the whole /belrirex tree to the server's dispatcher in one register call, then fetches
     * the node that call created so the two aliases can be attached to it. The lookup depends on
     * the root literal being exactly "belrirex", so renaming the root means changing both places.
     * The aliases must be registered after the main tree, or the lookup finds nothing.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The level-2 requirement on the root literal guards every subcommand below it. Each
        // "reason" argument uses greedyString, which takes the rest of the input, so it must stay
        // the last argument in its branch. The other arguments use string(). Unquoted, string()
        // accepts only letters, digits and _ - . +, so values with a colon or a space must be
        // typed in double quotes. A bare /belrirex falls through to the executes at the end and
        // shows help. A bare "update" shows the status.
        dispatcher.register(
                Commands.literal("belrirex")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("reload")
                                .executes(context -> executeReload(context)))
                        .then(Commands.literal("stats")
                                .executes(context -> executeStats(context)))
                        .then(Commands.literal("version")
                                .executes(context -> executeVersion(context)))
                        .then(Commands.literal("health")
                                .executes(context -> executeHealth(context)))
                        .then(Commands.literal("list")
                                .executes(context -> executeList(context)))
                        .then(Commands.literal("check")
                                .then(Commands.argument("target", StringArgumentType.string())
                                        .executes(context -> executeCheck(context, StringArgumentType.getString(context, "target"), null))
                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                .executes(context -> executeCheck(context, StringArgumentType.getString(context, "target"), StringArgumentType.getString(context, "reason"))))))
                        .then(Commands.literal("kick")
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .executes(context -> executeKick(context, StringArgumentType.getString(context, "player"), null))
                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                .executes(context -> executeKick(context, StringArgumentType.getString(context, "player"), StringArgumentType.getString(context, "reason"))))))
                        .then(Commands.literal("warn")
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                .executes(context -> executeWarn(context, StringArgumentType.getString(context, "player"), StringArgumentType.getString(context, "reason"))))))
                        .then(Commands.literal("warnings")
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .executes(context -> executeWarnings(context, StringArgumentType.getString(context, "player")))))
                        .then(Commands.literal("ban")
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                .executes(context -> executeBan(context, StringArgumentType.getString(context, "player"), StringArgumentType.getString(context, "reason"))))))
                        .then(Commands.literal("unban")
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .executes(context -> executeUnban(context, StringArgumentType.getString(context, "player"), null))
                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                .executes(context -> executeUnban(context, StringArgumentType.getString(context, "player"), StringArgumentType.getString(context, "reason"))))))
                        .then(Commands.literal("clearwarnings")
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .executes(context -> executeClearWarnings(context, StringArgumentType.getString(context, "player")))))
                        .then(Commands.literal("whitelist")
                                .then(Commands.literal("add")
                                        .then(Commands.literal("player")
                                                .then(Commands.argument("name", StringArgumentType.string())
                                                        .executes(context -> executeWhitelistAdd(context, "player", StringArgumentType.getString(context, "name"), null))
                                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                                .executes(context -> executeWhitelistAdd(context, "player", StringArgumentType.getString(context, "name"), StringArgumentType.getString(context, "reason"))))))
                                        .then(Commands.literal("uuid")
                                                .then(Commands.argument("uuid", StringArgumentType.string())
                                                        .executes(context -> executeWhitelistAdd(context, "uuid", StringArgumentType.getString(context, "uuid"), null))
                                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                                .executes(context -> executeWhitelistAdd(context, "uuid", StringArgumentType.getString(context, "uuid"), StringArgumentType.getString(context, "reason"))))))
                                        .then(Commands.literal("ip")
                                                .then(Commands.argument("ip", StringArgumentType.string())
                                                        .executes(context -> executeWhitelistAdd(context, "ip", StringArgumentType.getString(context, "ip"), null))
                                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                                .executes(context -> executeWhitelistAdd(context, "ip", StringArgumentType.getString(context, "ip"), StringArgumentType.getString(context, "reason")))))))
                                .then(Commands.literal("remove")
                                        .then(Commands.literal("player")
                                                .then(Commands.argument("name", StringArgumentType.string())
                                                        .executes(context -> executeWhitelistRemove(context, "player", StringArgumentType.getString(context, "name"), null))
                                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                                .executes(context -> executeWhitelistRemove(context, "player", StringArgumentType.getString(context, "name"), StringArgumentType.getString(context, "reason"))))))
                                        .then(Commands.literal("uuid")
                                                .then(Commands.argument("uuid", StringArgumentType.string())
                                                        .executes(context -> executeWhitelistRemove(context, "uuid", StringArgumentType.getString(context, "uuid"), null))
                                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                                .executes(context -> executeWhitelistRemove(context, "uuid", StringArgumentType.getString(context, "uuid"), StringArgumentType.getString(context, "reason"))))))
                                        .then(Commands.literal("ip")
                                                .then(Commands.argument("ip", StringArgumentType.string())
                                                        .executes(context -> executeWhitelistRemove(context, "ip", StringArgumentType.getString(context, "ip"), null))
                                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                                .executes(context -> executeWhitelistRemove(context, "ip", StringArgumentType.getString(context, "ip"), StringArgumentType.getString(context, "reason"))))))))
                        .then(Commands.literal("tempban")
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .then(Commands.argument("duration", StringArgumentType.string())
                                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                        .executes(context -> executeTempBan(context,
                                                                StringArgumentType.getString(context, "player"),
                                                                StringArgumentType.getString(context, "duration"),
                                                                StringArgumentType.getString(context, "reason")))))))
                        .then(Commands.literal("mute")
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                .executes(context -> executeMute(context,
                                                        StringArgumentType.getString(context, "player"),
                                                        StringArgumentType.getString(context, "reason"))))))
                        .then(Commands.literal("tempmute")
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .then(Commands.argument("duration", StringArgumentType.string())
                                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                        .executes(context -> executeTempMute(context,
                                                                StringArgumentType.getString(context, "player"),
                                                                StringArgumentType.getString(context, "duration"),
                                                                StringArgumentType.getString(context, "reason")))))))
                        .then(Commands.literal("unmute")
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .executes(context -> executeUnmute(context,
                                                StringArgumentType.getString(context, "player")))))
                        .then(Commands.literal("alerts")
                                .executes(context -> executeAlertsToggle(context)))
                        .then(Commands.literal("update")
                                .then(Commands.literal("status")
                                        .executes(context -> executeUpdateStatus(context)))
                                .then(Commands.literal("check")
                                        .executes(context -> executeUpdateCheck(context)))
                                .then(Commands.literal("apply")
                                        .executes(context -> executeUpdateApply(context)))
                                .executes(context -> executeUpdateStatus(context)))
                        .then(Commands.literal("removewarning")
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .then(Commands.argument("index", StringArgumentType.string())
                                                .executes(context -> executeRemoveWarning(context,
                                                        StringArgumentType.getString(context, "player"),
                                                        StringArgumentType.getString(context, "index"))))))
                        .then(Commands.literal("alts")
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .executes(context -> executeAlts(context,
                                                StringArgumentType.getString(context, "player")))))
                        .then(Commands.literal("migrate")
                                .then(Commands.argument("target", StringArgumentType.string())
                                        .suggests((context, builder) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                                                Arrays.asList("yaml", "mysql"), builder))
                                        .executes(context -> executeMigrate(context,
                                                StringArgumentType.getString(context, "target")))))
                        .then(Commands.literal("purge")
                                .then(Commands.argument("type", StringArgumentType.string())
                                        .suggests((context, builder) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                                                Arrays.asList("warnings", "bans", "mutes", "iplogs", "auditlog", "inactive", "all"), builder))
                                        .then(Commands.argument("days", StringArgumentType.string())
                                                .executes(context -> executePurge(context,
                                                        StringArgumentType.getString(context, "type"),
                                                        StringArgumentType.getString(context, "days"))))))
                        .then(Commands.literal("clear")
                                .then(Commands.argument("type", StringArgumentType.string())
                                        .suggests((context, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                                .suggest(Arrays.asList("warning", "ban"), builder))
                                        .then(Commands.argument("player", StringArgumentType.string())
                                                .executes(context -> executeClear(context,
                                                        StringArgumentType.getString(context, "type"),
                                                        StringArgumentType.getString(context, "player"))))))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("type", StringArgumentType.string())
                                        .suggests((context, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                                .suggest(Arrays.asList("warning", "ban"), builder))
                                        .then(Commands.argument("player", StringArgumentType.string())
                                                .executes(context -> executeRemove(context,
                                                        StringArgumentType.getString(context, "type"),
                                                        StringArgumentType.getString(context, "player"), null))
                                                .then(Commands.argument("index", StringArgumentType.string())
                                                        .executes(context -> executeRemove(context,
                                                                StringArgumentType.getString(context, "type"),
                                                                StringArgumentType.getString(context, "player"),
                                                                StringArgumentType.getString(context, "index")))))))
                        .then(Commands.literal("trustip")
                                .then(Commands.literal("add")
                                        .then(Commands.argument("player", StringArgumentType.string())
                                                .then(Commands.argument("ip", StringArgumentType.string())
                                                        .executes(context -> executeTrustIP(context, "add",
                                                                StringArgumentType.getString(context, "player"),
                                                                StringArgumentType.getString(context, "ip"))))))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("player", StringArgumentType.string())
                                                .then(Commands.argument("ip", StringArgumentType.string())
                                                        .executes(context -> executeTrustIP(context, "remove",
                                                                StringArgumentType.getString(context, "player"),
                                                                StringArgumentType.getString(context, "ip"))))))
                                .then(Commands.literal("list")
                                        .then(Commands.argument("player", StringArgumentType.string())
                                                .executes(context -> executeTrustIP(context, "list",
                                                        StringArgumentType.getString(context, "player"), null))))
                                .then(Commands.literal("clear")
                                        .then(Commands.argument("player", StringArgumentType.string())
                                                .executes(context -> executeTrustIP(context, "clear",
                                                        StringArgumentType.getString(context, "player"), null)))))
                        .then(Commands.literal("report")
                                .requires(source -> source.hasPermission(0))
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .suggests((context, builder) -> {
                                            // Suggestions are built from the players online at the
                                            // moment the sender presses tab, mapped to their plain
                                            // names. The list only helps with typing.
                                            // executeReport accepts any name typed here, online or
                                            // not, because the argument is a plain string that is
                                            // never checked against this list.
                                            List<String> playerNames = context.getSource().getServer()
                                                    .getPlayerList().getPlayers().stream()
                                                    .map(p -> p.getName().getString())
                                                    .collect(Collectors.toList());
                                            // The shared helper matches each candidate against
                                            // what has already been typed for this argument, so a
                                            // partly typed name narrows the list to names that
                                            // start with those letters.
                                            return net.minecraft.commands.SharedSuggestionProvider
                                                    .suggest(playerNames, builder);
                                        })
                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                .executes(context -> executeReport(context)))))
                        .executes(context -> executeHelp(context))
        );

        // Register short aliases: /pc and /protect
        // Redirect to the main /belrirex command for identical behavior
        LiteralCommandNode<CommandSourceStack> mainNode =
                dispatcher.getRoot().getChild("belrirex") instanceof LiteralCommandNode
                ? (LiteralCommandNode<CommandSourceStack>) dispatcher.getRoot().getChild("belrirex")
                : null;

        // If the root child is missing or is not a literal node, no aliases are registered and
        // /belrirex still works on its own.
        if (mainNode != null) {
            // The alias node carries its own level-2 requirement because, with a redirect,
            // Brigadier goes on parsing among the target's children and does not run the
            // requirement on the target node itself. Without this requires call, sources below
            // level 2 could reach the subcommands through /pc.
            dispatcher.register(Commands.literal("pc")
                    .requires(source -> source.hasPermission(2))
                    .redirect(mainNode));

            // Same as /pc: a second redirect into the same tree, so /protect stats and /belrirex
            // stats run the same handler with the same arguments. It needs its own level-2 check
            // for the same reason.
            dispatcher.register(Commands.literal("protect")
                    .requires(source -> source.hasPermission(2))
                    .redirect(mainNode));
        }
    }

    /**
     * Reloads three pieces of state one after another: the config first, then the whitelist, then
     * the warning data. No step is checked for failure here, so the success message is sent
     * whenever the three calls return without throwing.
     */
    private static int executeReload(CommandContext<CommandSourceStack> context) {
        BelriRexMod mod = BelriRexMod.getInstance();
        mod.getConfigManager().reloadConfig();
        mod.getWhitelistManager().reloadWhitelist();
        mod.getWarnManager().reloadWarnings();
        // Passing true as the second argument lets the server also log the message and echo it to
        // other operators. The read-only handlers pass false and reply to the sender alone.
        context.getSource().sendSuccess(() -> Component.literal("§aBelriRex configuration reloaded!"), true);
        return 1;
    }

    /**
     * Format check used only by whitelist add for IP entries. It decides by pattern alone and
     * never resolves a host name, so it needs no network access.
     */
    private static boolean isValidIP(String ip) {
        if (ip == null || ip.isEmpty()) return false;

        if (ip.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
            String[] parts = ip.split("\\.");
            for (String part : parts) {
                int val = Integer.parseInt(part);
                if (val < 0 || val > 255) return false;
            }
            return true;
        }

        // Any string holding a colon is accepted as IPv6 without further parsing, so ::1 passes
        // here. A dotted string that failed the IPv4 rule and has no colon, such as 10.0.0,
        // reaches the final false.
        if (ip.contains(":")) {
            return true;
        }

        return false;
    }

    /**
     * Prints a fixed list of usage lines that is written by hand and not read from the command
     * tree. Adding, renaming or removing a subcommand in register therefore needs a matching edit
     * here. Every line is sent with logging off, so only the sender sees it, and the handler
     * cannot fail.
     */
    private static int executeHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        source.sendSuccess(() -> Component.literal("§6§l=== BelriRex Commands ==="), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex reload §7- Reload configuration"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex whitelist add <player|uuid|ip> <value> [reason] §7- Add to whitelist"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex whitelist remove <player|uuid|ip> <value> [reason] §7- Remove from whitelist"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex list §7- List whitelisted entries"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex check <player|ip> [reason] §7- Check an IP address"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex kick <player> [reason] §7- Kick player with IP analysis"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex warn <player> <reason> §7- Warn a player"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex warnings <player> §7- View player warnings"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex ban <player> <reason> §7- Ban a player"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex tempban <player> <duration> <reason> §7- Temporarily ban a player"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex unban <player> [reason] §7- Unban a player"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex mute <player> <reason> §7- Permanently mute a player"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex tempmute <player> <duration> <reason> §7- Temporarily mute a player"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex unmute <player> §7- Unmute a player"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex clearwarnings <player|uuid> §7- Clear all warnings"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex removewarning <player> <#> §7- Remove a specific warning"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex alts <player> §7- Check for alternate accounts"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex clear <warning|ban> <player> §7- Clear all warnings or ban record"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex remove <warning|ban> <player> [#] §7- Remove a specific warning or ban record"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex migrate <yaml|mysql> §7- Migrate data between storage backends"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex purge <type> <days> §7- Purge old data"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex stats §7- View API statistics"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex version §7- View version information"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex alerts §7- Toggle in-game alert notifications"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex health §7- Check API connectivity and health"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex trustip add <player> <ip> §7- Add a trusted IP"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex trustip remove <player> <ip> §7- Remove a trusted IP"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex trustip list <player> §7- List trusted IPs"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex trustip clear <player> §7- Clear all trusted IPs"), false);
        source.sendSuccess(() -> Component.literal("§e/belrirex report <player> <reason> §7- Report a player"), false);
        source.sendSuccess(() -> Component.literal("§e/report <player> <reason> §7- Report a player (shortcut)"), false);
        return 1;
    }

    /**
     * Prints the three whitelist kinds in order (players, UUIDs, then IPs), each with a count
     * header and either its entries or a None line. Entries are printed in the order the whitelist
     * manager returns them, without sorting or masking.
     */
    private static int executeList(CommandContext<CommandSourceStack> context) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();

        source.sendSuccess(() -> Component.literal("§6§l=== BelriRex Whitelist ==="), false);

        // List Players
        List<String> players = mod.getWhitelistManager().getWhitelistedPlayers();
        // The count is read from the list before printing, so an empty kind shows (0) followed by
        // the None line rather than nothing.
        source.sendSuccess(() -> Component.literal("§eWhitelisted Players §7(" + players.size() + ")§e:"), false);
        if (players.isEmpty()) {
            source.sendSuccess(() -> Component.literal("  §7None"), false);
        } else {
            // The enhanced for loop gives a fresh, effectively final variable on each pass, so the
            // lambda can capture player directly. The index-based loops further down need an
            // explicit copy for the same reason.
            for (String player : players) {
                source.sendSuccess(() -> Component.literal("  §f- " + player), false);
            }
        }

        // List UUIDs
        List<String> uuids = mod.getWhitelistManager().getWhitelistedUUIDs();
        source.sendSuccess(() -> Component.literal("§eWhitelisted UUIDs §7(" + uuids.size() + ")§e:"), false);
        if (uuids.isEmpty()) {
            source.sendSuccess(() -> Component.literal("  §7None"), false);
        } else {
            for (String uuid : uuids) {
                source.sendSuccess(() -> Component.literal("  §f- " + uuid), false);
            }
        }

        // List IPs
        List<String> ips = mod.getWhitelistManager().getWhitelistedIPs();
        source.sendSuccess(() -> Component.literal("§eWhitelisted IPs §7(" + ips.size() + ")§e:"), false);
        if (ips.isEmpty()) {
            source.sendSuccess(() -> Component.literal("  §7None"), false);
        } else {
            for (String ip : ips) {
                source.sendSuccess(() -> Component.literal("  §f- " + ip), false);
            }
        }

        return 1;
    }

    /**
     * The target is either an online player's name or a raw address string. A name that matches an
     * online player wins, and anything else is passed on unchanged as the address to look up, with
     * no format check. The reason is optional and only goes into the audit log.
     */
    private static int executeCheck(CommandContext<CommandSourceStack> context, String target, String reason) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        String executor = source.getTextName();

        ServerPlayer player = null;
        try {
            // Any exception from the name lookup is swallowed and leaves player null. A failed
            // lookup is therefore handled exactly like an offline name, and the input falls
            // through to the address branch.
            player = source.getServer().getPlayerList().getPlayerByName(target);
        } catch (Exception e) {
        }

        String ipToCheck;
        if (player != null) {
            // An online player whose connection field is null cannot give an address, so the
            // command stops with 0 before anything is logged or sent to the API.
            if (player.connection == null) {
                source.sendSuccess(() -> Component.literal("§cPlayer connection unavailable."), false);
                return 0;
            }
            // Only an InetSocketAddress carries an IP. Any other SocketAddress type ends the
            // command here with 0, again before the audit entry is written.
            SocketAddress socketAddress = player.connection.getRemoteAddress();
            if (!(socketAddress instanceof InetSocketAddress inetAddress)) {
                source.sendSuccess(() -> Component.literal("§cFailed to extract IP address."), false);
                return 0;
            }
            // getHostAddress gives the literal text of the address without a reverse name lookup,
            // and this string is what the API receives.
            ipToCheck = inetAddress.getAddress().getHostAddress();
            // Copied into an effectively final local because player is reassigned above, and
            // lambdas can only capture effectively final variables.
            ServerPlayer finalPlayer = player;
            source.sendSuccess(() -> Component.literal("§eChecking IP for player §f" + finalPlayer.getName().getString() + "§e..."), false);
            // The audit entry is written before the API call, so a check is logged even when the
            // lookup later fails or returns null. For an online player the entry holds the name
            // with the address in brackets.
            mod.getWarnManager().addAuditLog("check", finalPlayer.getName().getString() + " (" + ipToCheck + ")", executor, reason);
        } else {
            // No online player matched, so the raw argument itself is checked. A mistyped player
            // name is therefore sent to the API as if it were an address.
            ipToCheck = target;
            source.sendSuccess(() -> Component.literal("§eChecking IP §f" + target + "§e..."), false);
            mod.getWarnManager().addAuditLog("check", target, executor, reason);
        }

        // The callbacks run when the future completes, which can be after this method has returned
        // and on a thread other than the server thread. Without an API key there is no client,
        // which counts as a null result.
        (mod.getAPI() != null ? mod.getAPI().checkIP(ipToCheck)
                : CompletableFuture.<IPCheckResult>completedFuture(null)).thenAccept(result -> {
            // Null covers both a missing API client and a lookup that completed with null, and
            // both print the same single error line.
            if (result == null) {
                source.sendSuccess(() -> Component.literal("§cFailed to check IP. API error."), false);
                return;
            }

            source.sendSuccess(() -> Component.literal("§6§l=== IP Check Results ==="), false);
            // The address shown comes from the result, not from the local lookup. The viewer's
            // level-4 status and the config are passed to the masking helper, which decides how
            // the address appears.
            source.sendSuccess(() -> Component.literal("§eIP Address: §f" + IPMaskUtil.mask(result.getIpAddress(), source.hasPermission(4), mod.getConfigManager())), false);
            source.sendSuccess(() -> Component.literal("§eRisk Level: §f" + result.getRiskLevel()), false);
            source.sendSuccess(() -> Component.literal("§eCountry: §f" + result.getCountry()), false);
            source.sendSuccess(() -> Component.literal("§eCity: §f" + result.getCity()), false);
            source.sendSuccess(() -> Component.literal("§eCompany: §f" + result.getCompany()), false);
            source.sendSuccess(() -> Component.literal("§eVPN: §f" + (result.isVPN() ? "Yes" : "No")), false);
            source.sendSuccess(() -> Component.literal("§eProxy: §f" + (result.isProxy() ? "Yes" : "No")), false);
            source.sendSuccess(() -> Component.literal("§eDatacenter: §f" + (result.isDatacenter() ? "Yes" : "No")), false);
            source.sendSuccess(() -> Component.literal("§eBogon: §f" + (result.isBogon() ? "Yes" : "No")), false);
            source.sendSuccess(() -> Component.literal("§eTor: §f" + (result.isTor() ? "Yes" : "No")), false);
            source.sendSuccess(() -> Component.literal("§eMobile: §f" + (result.isMobile() ? "Yes" : "No")), false);
        }).exceptionally(ex -> {
            // Runs when the API future fails or when a line in the callback above throws. The
            // future returned by thenAccept hands this handler the wrapped exception, so the text
            // shown is the wrapper's message. Returning null completes the chain normally.
            source.sendSuccess(() -> Component.literal("§cUnexpected error checking IP: " + ex.getMessage()), false);
            return null;
        });

        // Returns 1 as soon as the request has started. The result lines arrive later in chat and
        // do not affect the command's return value.
        return 1;
    }

    /**
     * Fetches global usage figures from the API and prints whichever sections the returned map
     * contains. The map is keyed by fixed strings such as plan, rate_limit and the request
     * counters, and each value is printed as the text the API gave.
     */
    private static int executeStats(CommandContext<CommandSourceStack> context) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();

        source.sendSuccess(() -> Component.literal("§eLoading API statistics..."), false);

        // Without an API key there is no client, which counts as a failed fetch.
        (mod.getAPI() != null ? mod.getAPI().getStatistics()
                : CompletableFuture.<Map<String, String>>completedFuture(null)).thenAccept(stats -> {
            // A null map means either no client or a failed fetch, and both print only the error
            // line.
            if (stats == null) {
                source.sendSuccess(() -> Component.literal("§cFailed to fetch API statistics."), false);
                return;
            }

            source.sendSuccess(() -> Component.literal("§6§l=== API Statistics (Global) ==="), false);
            // Map.get returns null for an absent key, and string concatenation turns that into the
            // word null, so a response without plan still prints this line.
            source.sendSuccess(() -> Component.literal("§ePlan: §f" + stats.get("plan")), false);

            // The rate-limit line is skipped when the key is missing or its value is empty, so a
            // response with rate_limit set to an empty string prints nothing for it.
            if (stats.get("rate_limit") != null && !stats.get("rate_limit").isEmpty()) {
                source.sendSuccess(() -> Component.literal("§eRate Limit: §f" + stats.get("rate_limit") + " req/min"), false);
            }

            // Each usage section appears only when its total key is present. The cached-hits line
            // inside it is printed too, even if its own key is missing, in which case it shows
            // null.
            if (stats.containsKey("today_total_requests")) {
                source.sendSuccess(() -> Component.literal(""), false);
                source.sendSuccess(() -> Component.literal("§6§l=== Today's Usage ==="), false);
                source.sendSuccess(() -> Component.literal("§eTotal Requests: §f" + stats.get("today_total_requests")), false);
                source.sendSuccess(() -> Component.literal("§eCached Hits: §f" + stats.get("today_cached_hits")), false);
            }

            if (stats.containsKey("total_requests")) {
                source.sendSuccess(() -> Component.literal(""), false);
                source.sendSuccess(() -> Component.literal("§6§l=== All-Time Usage ==="), false);
                source.sendSuccess(() -> Component.literal("§eTotal Requests: §f" + stats.get("total_requests")), false);
                source.sendSuccess(() -> Component.literal("§eTotal Cached Hits: §f" + stats.get("total_cached_hits")), false);
            }

            // The footer is printed after any non-null result, whichever sections appeared above
            // it.
            source.sendSuccess(() -> Component.literal(""), false);
            source.sendSuccess(() -> Component.literal("§7For personalized stats, visit:"), false);
            source.sendSuccess(() -> Component.literal("§b§nhttps://dashboard.example"), false);
            source.sendSuccess(() -> Component.literal("§7Go to Dashboard > API Keys"), false);
        }).exceptionally(ex -> {
            source.sendSuccess(() -> Component.literal("§cUnexpected error fetching statistics: " + ex.getMessage()), false);
            return null;
        });

        return 1;
    }

    /**
     * The version lines are fixed strings. Only the API version comes from the server, and it is
     * read from the same statistics call that /belrirex stats uses.
     */
    private static int executeVersion(CommandContext<CommandSourceStack> context) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();

        source.sendSuccess(() -> Component.literal("§6§l=== BelriRex Version Info ==="), false);
        source.sendSuccess(() -> Component.literal("§eMod Version: §f" + BelriRexMod.VERSION), false);
        source.sendSuccess(() -> Component.literal("§ePlatform: §fNeoForge"), false);
        source.sendSuccess(() -> Component.literal("§eMinecraft Version: §f1.21.4"), false);

        // Without an API key there is no client to ask.
        if (mod.getAPI() == null) {
            // With no client, the API line is printed at once and the method returns 1, because
            // the local version lines above have already been shown.
            source.sendSuccess(() -> Component.literal("§eAPI Version: §cUnavailable"), false);
            return 1;
        }

        source.sendSuccess(() -> Component.literal("§eLoading API version..."), false);

        // Reuses the statistics request and reads only the api_version key. A null map, a missing
        // key and an exception all print the same Unavailable line, so the three cases look the
        // same in chat.
        mod.getAPI().getStatistics().thenAccept(stats -> {
            if (stats != null && stats.containsKey("api_version")) {
                source.sendSuccess(() -> Component.literal("§eAPI Version: §f" + stats.get("api_version")), false);
            } else {
                source.sendSuccess(() -> Component.literal("§eAPI Version: §cUnavailable"), false);
            }
        }).exceptionally(ex -> {
            source.sendSuccess(() -> Component.literal("§eAPI Version: §cUnavailable"), false);
            return null;
        });

        return 1;
    }

    /**
     * Asks the API client for a health object and prints reachability, response time, the
     * server-side version and whether the configured key was accepted.
     */
    private static int executeHealth(CommandContext<CommandSourceStack> context) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();

        source.sendSuccess(() -> Component.literal("§eChecking API health..."), false);

        // Without an API key there is no client, which counts as a failed check.
        (mod.getAPI() != null ? mod.getAPI().checkHealth()
                : CompletableFuture.<BelriRexAPI.Health>completedFuture(null)).thenAccept(result -> {
            // A null health object counts as a failed check and is reported differently from an
            // unreachable result, which carries its own error message below.
            if (result == null) {
                source.sendSuccess(() -> Component.literal("§cFailed to check API health."), false);
                return;
            }

            source.sendSuccess(() -> Component.literal("§6§l=== BelriRex API Health ==="), false);

            // Timing, version and key validity are printed only when the API was reached, since
            // without a reply there is nothing to report for them.
            if (result.isReachable()) {
                source.sendSuccess(() -> Component.literal("§eAPI Status: §aReachable"), false);
                source.sendSuccess(() -> Component.literal("§eResponse Time: §f" + result.getResponseTimeMs() + "ms"), false);
                source.sendSuccess(() -> Component.literal("§eAPI Version: §f" + result.getApiVersion()), false);

                if (result.isApiKeyValid()) {
                    source.sendSuccess(() -> Component.literal("§eAPI Key: §aValid"), false);
                } else {
                    // An invalid key shows the HTTP status recorded in the health object, so a
                    // rejected key can be told apart by its code.
                    source.sendSuccess(() -> Component.literal("§eAPI Key: §cInvalid §7(HTTP " + result.getHttpStatusCode() + ")"), false);
                }
            } else {
                // For an unreachable API only the recorded error message is printed, with no
                // status code.
                source.sendSuccess(() -> Component.literal("§eAPI Status: §cUnreachable"), false);
                source.sendSuccess(() -> Component.literal("§cError: §f" + result.getErrorMessage()), false);
            }
        }).exceptionally(ex -> {
            source.sendSuccess(() -> Component.literal("§cUnexpected error: " + ex.getMessage()), false);
            return null;
        });

        return 1;
    }

    /**
     * Reads the updater's cached state and prints it without starting any network work. The latest
     * version and changelog come from whichever check last ran.
     */
    private static int executeUpdateStatus(CommandContext<CommandSourceStack> context) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        AutoUpdater updater = mod.getAutoUpdater();

        // The updater may be absent. Each update subcommand checks for this first and returns 0.
        if (updater == null) {
            source.sendSuccess(() -> Component.literal("§cAuto-updater is not initialized."), false);
            return 0;
        }

        source.sendSuccess(() -> Component.literal("§6§l=== BelriRex Update Status ==="), false);
        source.sendSuccess(() -> Component.literal("§eCurrent Version: §f" + updater.getCurrentVersion()), false);

        // A null latest version means no check has filled it in yet, which is shown as Not checked
        // yet.
        if (updater.getLatestVersion() != null) {
            source.sendSuccess(() -> Component.literal("§eLatest Version: §f" + updater.getLatestVersion()), false);
        } else {
            source.sendSuccess(() -> Component.literal("§eLatest Version: §7Not checked yet"), false);
        }

        // The states are tested in a fixed order (staged, downloading, available, then up to
        // date), so exactly one status line is shown. If an update is both available and staged,
        // the staged line wins.
        if (updater.isUpdateStaged()) {
            source.sendSuccess(() -> Component.literal("§aStatus: §2Update staged — restart to apply!"), false);
        } else if (updater.isDownloading()) {
            source.sendSuccess(() -> Component.literal("§eStatus: §6Downloading..."), false);
        } else if (updater.isUpdateAvailable()) {
            source.sendSuccess(() -> Component.literal("§eStatus: §cUpdate available!"), false);
            source.sendSuccess(() -> Component.literal("§7Run §f/belrirex update apply §7to download."), false);
        } else {
            source.sendSuccess(() -> Component.literal("§eStatus: §aUp to date"), false);
        }

        // The changelog is optional; a null or empty string prints no section at all.
        String cl = updater.getChangelog();
        if (cl != null && !cl.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§e--- Changelog ---"), false);
            String[] lines = cl.split("\n");
            // At most the first five lines are printed. With an eight-line changelog, lines one to
            // five appear and the trailer reads (3 more lines); with exactly five lines, no
            // trailer is printed.
            for (int i = 0; i < Math.min(lines.length, 5); i++) {
                final String line = lines[i];
                source.sendSuccess(() -> Component.literal("§7" + line), false);
            }
            if (lines.length > 5) {
                source.sendSuccess(() -> Component.literal("§7... (" + (lines.length - 5) + " more lines)"), false);
            }
        }

        return 1;
    }

    /**
     * Starts an update check and prints nothing further. The result is read back through
     * /belrirex update status.
     */
    private static int executeUpdateCheck(CommandContext<CommandSourceStack> context) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        AutoUpdater updater = mod.getAutoUpdater();

        if (updater == null) {
            source.sendSuccess(() -> Component.literal("§cAuto-updater is not initialized."), false);
            return 0;
        }

        source.sendSuccess(() -> Component.literal("§eChecking Modrinth for updates..."), false);
        // triggerCheck starts the check, and the method returns 1 at once. Nothing here waits for
        // the outcome or reports it.
        updater.triggerCheck();

        return 1;
    }

    /**
     * Starts downloading an update that an earlier check found, but only after three guards pass.
     */
    private static int executeUpdateApply(CommandContext<CommandSourceStack> context) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        AutoUpdater updater = mod.getAutoUpdater();

        if (updater == null) {
            source.sendSuccess(() -> Component.literal("§cAuto-updater is not initialized."), false);
            return 0;
        }

        // A staged update is reported first and counts as success with 1, even though nothing new
        // is started.
        if (updater.isUpdateStaged()) {
            source.sendSuccess(() -> Component.literal("§aUpdate already staged. Restart to apply."), false);
            return 1;
        }

        // Without a found update the command fails with 0 and points the operator at update check,
        // since apply does not look for updates itself.
        if (!updater.isUpdateAvailable()) {
            source.sendSuccess(() -> Component.literal("§cNo update available. Run /belrirex update check first."), false);
            return 0;
        }

        // A download that is already running returns 0 instead of starting a second one.
        if (updater.isDownloading()) {
            source.sendSuccess(() -> Component.literal("§eDownload already in progress..."), false);
            return 0;
        }

        source.sendSuccess(() -> Component.literal("§eDownloading update..."), false);
        // triggerDownload reports whether the download could be started. A false result prints an
        // error line, but the method still returns 1 below.
        if (!updater.triggerDownload()) {
            source.sendSuccess(() -> Component.literal("§cFailed to start download."), false);
        }

        return 1;
    }

    /**
     * Flips whether the sending player receives in-game moderation alerts. The alert manager keeps
     * the new state under the player's UUID.
     */
    private static int executeAlertsToggle(CommandContext<CommandSourceStack> context) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();

        // Alerts are stored per player UUID, so a source with no player entity, such as the
        // console or a command block, is refused with 0.
        if (!(source.getEntity() instanceof ServerPlayer)) {
            source.sendSuccess(() -> Component.literal("§cThis command can only be used by players."), false);
            return 0;
        }

        ServerPlayer player = (ServerPlayer) source.getEntity();
        AlertManager alertManager = mod.getAlertManager();

        if (alertManager == null) {
            source.sendSuccess(() -> Component.literal("§cAlert system is not initialized."), false);
            return 0;
        }

        // toggleAlerts returns the state after the flip, so true means alerts are now on, and the
        // message below follows that.
        boolean enabled = alertManager.toggleAlerts(player.getUUID());

        if (enabled) {
            source.sendSuccess(() -> Component.literal("§aIn-game alerts have been §lenabled§a."), false);
        } else {
            source.sendSuccess(() -> Component.literal("§cIn-game alerts have been §ldisabled§c."), false);
        }

        return 1;
    }

    /**
     * Kicks an online player after looking up their address with the API, so the kick screen can
     * show the IP analysis.
     */
    private static int executeKick(CommandContext<CommandSourceStack> context, String playerName, String reason) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        String executor = source.getTextName();

        ServerPlayer player = null;
        try {
            player = source.getServer().getPlayerList().getPlayerByName(playerName);
        } catch (Exception e) {
        }

        // Only online players can be kicked. An offline or mistyped name returns 0 and nothing is
        // logged.
        if (player == null) {
            source.sendSuccess(() -> Component.literal("§cPlayer not found or not online."), false);
            return 0;
        }

        if (player.connection == null) {
            source.sendSuccess(() -> Component.literal("§cPlayer connection unavailable."), false);
            return 0;
        }

        // The address must come from an InetSocketAddress. Otherwise the kick is refused with 0
        // and the player stays connected.
        SocketAddress socketAddress = player.connection.getRemoteAddress();
        if (!(socketAddress instanceof InetSocketAddress inetAddress)) {
            source.sendSuccess(() -> Component.literal("§cFailed to extract player IP address."), false);
            return 0;
        }

        // getHostAddress gives the literal address text, which is sent to the API unchanged.
        String ipAddress = inetAddress.getAddress().getHostAddress();
        ServerPlayer finalPlayer = player;
        source.sendSuccess(() -> Component.literal("§eKicking §f" + finalPlayer.getName().getString() + " §eand checking their IP..."), false);

        // The kick is written to the audit log before the API request, so it is recorded even
        // though the disconnect itself happens later in a callback.
        mod.getWarnManager().addAuditLog("kick", finalPlayer.getName().getString(), executor, reason);

        // All three outcomes disconnect the player: a result, a null result and an exception. Only
        // the full result adds the IP analysis to the kick screen. Without an API key there is no
        // client, which counts as a null result.
        (mod.getAPI() != null ? mod.getAPI().checkIP(ipAddress)
                : CompletableFuture.<IPCheckResult>completedFuture(null)).thenAccept(result -> {
            // Null covers both a missing client and a lookup that completed with null. The player
            // still gets a short kick message, with the reason on its own line when one was given.
            if (result == null) {
                String kickMsg = "§c§lKicked by Administrator\n§7Your connection was manually terminated.";
                if (reason != null && !reason.isEmpty()) {
                    kickMsg += "\n§eReason: §f" + reason;
                }
                finalPlayer.connection.disconnect(Component.literal(kickMsg));
                source.sendSuccess(() -> Component.literal("§aKicked §f" + finalPlayer.getName().getString() + " §7(API check failed)"), false);
                return;
            }

            // The full kick screen lists the reason, risk level and country, then one line per
            // flag that is set. An address with no flags set shows no flag lines.
            StringBuilder kickMessage = new StringBuilder();
            kickMessage.append("§c§lKicked by Administrator\n\n");
            if (reason != null && !reason.isEmpty()) {
                kickMessage.append("§eReason: §f").append(reason).append("\n\n");
            }
            kickMessage.append("§7IP Analysis:\n");
            kickMessage.append("§eRisk Level: §f").append(result.getRiskLevel()).append("\n");
            kickMessage.append("§eCountry: §f").append(result.getCountry()).append("\n");

            // Only set flags are added, each on its own line, in the order VPN, proxy, Tor,
            // datacenter.
            if (result.isVPN()) kickMessage.append("§c✘ VPN Detected\n");
            if (result.isProxy()) kickMessage.append("§c✘ Proxy Detected\n");
            if (result.isTor()) kickMessage.append("§c✘ Tor Detected\n");
            if (result.isDatacenter()) kickMessage.append("§c✘ Datacenter IP\n");

            finalPlayer.connection.disconnect(Component.literal(kickMessage.toString()));

            source.sendSuccess(() -> Component.literal("§a§lKicked §f" + finalPlayer.getName().getString()), false);
            if (reason != null && !reason.isEmpty()) {
                source.sendSuccess(() -> Component.literal("§7Reason: §f" + reason), false);
            }
            // The sender's summary passes the address through the masking helper with the sender's
            // level-4 status. The player's kick screen above shows no address at all.
            source.sendSuccess(() -> Component.literal("§7IP: §f" + IPMaskUtil.mask(result.getIpAddress(), source.hasPermission(4), mod.getConfigManager())), false);
            source.sendSuccess(() -> Component.literal("§7Risk: §f" + result.getRiskLevel()), false);
            source.sendSuccess(() -> Component.literal("§7Country: §f" + result.getCountry()), false);
            source.sendSuccess(() -> Component.literal("§7VPN: §f" + (result.isVPN() ? "§cYes" : "§aNo")), false);
            source.sendSuccess(() -> Component.literal("§7Proxy: §f" + (result.isProxy() ? "§cYes" : "§aNo")), false);
            source.sendSuccess(() -> Component.literal("§7Tor: §f" + (result.isTor() ? "§cYes" : "§aNo")), false);

            // The kick alert is sent only on this full-result path. Kicks after a null result or
            // an exception send no alert.
            if (mod.getAlertManager() != null) {
                mod.getAlertManager().sendAlert(AlertType.KICK, finalPlayer.getName().getString(), executor, reason);
            }
        }).exceptionally(ex -> {
            // Reached when the future fails or a step in the callback throws. The player is
            // disconnected with the short message here too, so the kick still goes ahead when the
            // API fails.
            String kickMsg = "§c§lKicked by Administrator\n§7Your connection was manually terminated.";
            if (reason != null && !reason.isEmpty()) {
                kickMsg += "\n§eReason: §f" + reason;
            }
            finalPlayer.connection.disconnect(Component.literal(kickMsg));
            source.sendSuccess(() -> Component.literal("§aKicked §f" + finalPlayer.getName().getString() + " §7(Error checking IP)"), false);
            return null;
        });

        return 1;
    }

    /**
     * Adds one whitelist entry of the kind chosen by the literal in the tree, then writes an audit
     * entry and sends a success line that is also logged.
     */
    private static int executeWhitelistAdd(CommandContext<CommandSourceStack> context, String type, String value, String reason) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        String executor = source.getTextName();

        // In this file, type comes only from the literals player, uuid and ip in register, so
        // there is no default branch. Any other value would fall through and return 1 without
        // doing anything.
        switch (type) {
            case "player":
                // Names are passed to the manager as typed, without checking that the player
                // exists or is online.
                mod.getWhitelistManager().addPlayer(value);
                mod.getWarnManager().addAuditLog("whitelist-add", value + " (player)", executor, reason);
                source.sendSuccess(() -> Component.literal("§aAdded player §f" + value + " §ato whitelist."), true);
                break;
            case "uuid":
                try {
                    // Validate UUID format
                    UUID uuid = UUID.fromString(value);
                    mod.getWhitelistManager().addUUID(uuid);
                    mod.getWarnManager().addAuditLog("whitelist-add", value + " (uuid)", executor, reason);
                    source.sendSuccess(() -> Component.literal("§aAdded UUID §f" + value + " §ato whitelist."), true);
                } catch (IllegalArgumentException e) {
                    // UUID.fromString throws IllegalArgumentException for text it cannot parse,
                    // which leads to this message and a return of 0. The manager is not called and
                    // no audit entry is written.
                    source.sendSuccess(() -> Component.literal("§cInvalid UUID format. Example: 123e4567-e89b-42d3-a456-556642440000"), false);
                    return 0;
                }
                break;
            case "ip":
                // Basic IP validation (IPv4 or IPv6)
                if (!isValidIP(value)) {
                    source.sendSuccess(() -> Component.literal("§cInvalid IP address format. Examples: 192.168.1.1 or 2001:0db8:85a3::8a2e:0370:7334"), false);
                    return 0;
                }
                mod.getWhitelistManager().addIP(value);
                mod.getWarnManager().addAuditLog("whitelist-add", value + " (ip)", executor, reason);
                source.sendSuccess(() -> Component.literal("§aAdded IP §f" + value + " §ato whitelist."), true);
                break;
        }
        return 1;
    }

    /**
     * Mirrors whitelist add, with the same three kinds, audit entry and logged success line. UUIDs
     * are parsed before removal, but player names and addresses are passed to the manager as
     * typed, with no format check.
     */
    private static int executeWhitelistRemove(CommandContext<CommandSourceStack> context, String type, String value, String reason) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        String executor = source.getTextName();

        switch (type) {
            case "player":
                mod.getWhitelistManager().removePlayer(value);
                mod.getWarnManager().addAuditLog("whitelist-remove", value + " (player)", executor, reason);
                source.sendSuccess(() -> Component.literal("§aRemoved player §f" + value + " §afrom whitelist."), true);
                break;
            case "uuid":
                try {
                    UUID uuid = UUID.fromString(value);
                    mod.getWhitelistManager().removeUUID(uuid);
                    mod.getWarnManager().addAuditLog("whitelist-remove", value + " (uuid)", executor, reason);
                    source.sendSuccess(() -> Component.literal("§aRemoved UUID §f" + value + " §afrom whitelist."), true);
                } catch (IllegalArgumentException e) {
                    source.sendSuccess(() -> Component.literal("§cInvalid UUID format. Example: 123e4567-e89b-42d3-a456-556642440000"), false);
                    return 0;
                }
                break;
            case "ip":
                // This handler reads no result from the manager, so it prints the success line
                // regardless of what the manager did.
                mod.getWhitelistManager().removeIP(value);
                mod.getWarnManager().addAuditLog("whitelist-remove", value + " (ip)", executor, reason);
                source.sendSuccess(() -> Component.literal("§aRemoved IP §f" + value + " §afrom whitelist."), true);
                break;
        }
        return 1;
    }

    /**
     * Records a warning for an online player, then chooses what follows from the count of active
     * warnings. A matching escalation tier acts when escalation is on; otherwise the static
     * auto-action, the kick threshold or a plain chat warning applies.
     */
    private static int executeWarn(CommandContext<CommandSourceStack> context, String playerName, String reason) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();

        ServerPlayer target = null;
        try {
            target = source.getServer().getPlayerList().getPlayerByName(playerName);
        } catch (Exception e) {
            // Player not online
        }

        // Warnings can only be given to online players, because the UUID comes from the live
        // player object. An offline name returns 0 and nothing is stored.
        if (target == null) {
            source.sendSuccess(() -> Component.literal("§cPlayer not found or not online."), false);
            return 0;
        }

        UUID targetUUID = target.getUUID();
        String issuer = source.getTextName();

        // The warning is stored before counting, so the count read next already includes it; a
        // first warning gives a count of 1.
        mod.getWarnManager().addWarning(targetUUID, reason, issuer);

        // Count only warnings that have not expired
        long expiryMs = mod.getConfigManager().getWarningExpiryMs();
        // expiryMs from the config decides which warnings still count. The active count, not the
        // stored total, drives every threshold below.
        int warningCount = mod.getWarnManager().getActiveWarningCount(targetUUID, expiryMs);
        mod.getWarnManager().getWarningCount(targetUUID);

        // The auto-action settings are read even when escalation ends up handling the warning,
        // because the confirmation line below prints the auto-action threshold in every case.
        boolean autoActionEnabled = mod.getConfigManager().isWarningAutoActionEnabled();
        String autoActionType = mod.getConfigManager().getWarningAutoActionType();
        int autoActionThreshold = mod.getConfigManager().getWarningAutoActionThreshold();

        // Get kick thresholds (without auto-ban)
        boolean kickEnabled = mod.getConfigManager().isWarningKickEnabled();
        int kickThreshold = mod.getConfigManager().getWarningKickThreshold();

        ServerPlayer finalTarget = target;
        source.sendSuccess(() -> Component.literal("§aWarned §f" + finalTarget.getName().getString() + " §afor: §f" + reason), false);
        // Shows the active count against the auto-action threshold, for example 2/3, even when
        // auto-action is disabled or escalation decides the outcome.
        source.sendSuccess(() -> Component.literal("§7Warning count: §f" + warningCount + "/" + autoActionThreshold), false);

        // The warn alert goes out before any escalation or auto-action, so a warning that leads to
        // a ban produces the warn alert first.
        if (mod.getAlertManager() != null) {
            mod.getAlertManager().sendAlert(AlertType.WARN, finalTarget.getName().getString(), issuer, reason);
        }

        // Escalation tiers take precedence over the static warning actions
        if (mod.getConfigManager().isEscalationEnabled()) {
            // Each tier is a map from the config with a numeric count, an action string and an
            // optional duration string.
            List<Map<String, Object>> tiers = mod.getConfigManager().getEscalationTiers();
            Map<String, Object> matchedTier = null;
            for (Map<String, Object> tier : tiers) {
                // count is cast through Number, so both Integer and Long values from the config
                // parser work. With tiers at counts 3 and 5 and four active warnings, only the
                // first matches; with six, both match and the later one is kept. The result
                // follows list order, so tiers listed as 5 then 3 keep the 3 tier for six
                // warnings.
                int count = ((Number) tier.get("count")).intValue();
                if (warningCount >= count) matchedTier = tier; // last matching tier wins
            }

            if (matchedTier != null) {
                // Action names are compared ignoring case, so ban and BAN both match.
                String tierAction = (String) matchedTier.get("action");
                // The duration is null when the tier has no duration key, and the TEMPBAN and
                // TEMPMUTE branches act only when it is present.
                String tierDuration = matchedTier.containsKey("duration") ? (String) matchedTier.get("duration") : null;

                // A permanent escalation ban records the reasons of every stored warning,
                // including expired ones, since getWarningsList is not filtered by expiry.
                if ("BAN".equalsIgnoreCase(tierAction)) {
                    List<String> reasons = mod.getWarnManager().getWarningsList(targetUUID).stream()
                        .map(w -> (String) w.get("reason")).collect(Collectors.toList());
                    mod.getWarnManager().banPlayer(targetUUID, reasons);
                    // The ban is stored before the disconnect, so the player is already banned
                    // when the connection drops.
                    target.connection.disconnect(Component.literal(
                        "§4§l[BANNED]\n\n§cBanned after " + warningCount + " warnings.\n§7This ban is permanent."));
                    source.sendSuccess(() -> Component.literal("§c§l" + finalTarget.getName().getString() + " has been BANNED (escalation: " + warningCount + " warnings)"), false);
                } else if ("TEMPBAN".equalsIgnoreCase(tierAction) && tierDuration != null) {
                    // The tier's duration string goes through the same parser as /belrirex
                    // tempban.
                    long duration = DurationUtils.parseDuration(tierDuration);
                    // The temp ban records the same full reason list as the permanent tier,
                    // together with the parsed duration in milliseconds.
                    List<String> reasons = mod.getWarnManager().getWarningsList(targetUUID).stream()
                        .map(w -> (String) w.get("reason")).collect(Collectors.toList());
                    mod.getWarnManager().tempBanPlayer(targetUUID, reasons, duration);
                    // The duration is formatted once, and the same text goes into the player's
                    // disconnect screen and the sender's line.
                    String formatted = DurationUtils.formatDuration(duration);
                    target.connection.disconnect(Component.literal(
                        "§4§l[TEMPORARILY BANNED]\n\n§cBanned for " + formatted + " after " + warningCount + " warnings."));
                    source.sendSuccess(() -> Component.literal("§c" + finalTarget.getName().getString() + " has been temp-banned for " + formatted + " (escalation: " + warningCount + " warnings)"), false);
                } else if ("TEMPMUTE".equalsIgnoreCase(tierAction) && tierDuration != null) {
                    long duration = DurationUtils.parseDuration(tierDuration);
                    String formatted = DurationUtils.formatDuration(duration);
                    // A tempmute tier stores a generated reason that names the warning count, for
                    // example Escalation: 4 warnings, instead of the reason of the warning just
                    // given.
                    mod.getWarnManager().tempMutePlayer(targetUUID, "Escalation: " + warningCount + " warnings", issuer, duration);
                    // A muted player stays connected, so they are told in chat rather than on a
                    // disconnect screen.
                    target.sendSystemMessage(Component.literal("§c[BelriRex] §7You have been muted for §c" + formatted + " §7due to warnings."));
                    source.sendSuccess(() -> Component.literal("§e" + finalTarget.getName().getString() + " has been temp-muted for " + formatted + " (escalation: " + warningCount + " warnings)"), false);
                } else if ("KICK".equalsIgnoreCase(tierAction)) {
                    // A kick tier disconnects the player with the count and the latest warning's
                    // reason. Nothing is stored beyond the warning itself.
                    target.connection.disconnect(Component.literal(
                        "§c§l[KICKED]\n\n§eKicked after " + warningCount + " warnings.\n§eReason: §f" + reason));
                    source.sendSuccess(() -> Component.literal("§e" + finalTarget.getName().getString() + " has been kicked (escalation: " + warningCount + " warnings)"), false);
                } else if ("WARN".equalsIgnoreCase(tierAction)) {
                    // A warn tier only sends chat lines to the player, tagged with the active
                    // count.
                    target.sendSystemMessage(Component.literal("§c§l[WARNING " + warningCount + "]"));
                    target.sendSystemMessage(Component.literal("§eYou have been warned by " + issuer));
                    target.sendSystemMessage(Component.literal("§eReason: §f" + reason));
                }
                // Once any tier matches, the method returns here whatever its action was. The
                // static actions below therefore never run after a match, even when the action
                // matched none of the branches above.
                return 1;
            }
        }

        // Static warning actions (when no escalation tier applied)
        if (autoActionEnabled && warningCount >= autoActionThreshold) {
            // Automatic action threshold reached
            if (autoActionType.equalsIgnoreCase("BAN")) {
                // The full warning list supplies both the stored ban reasons and the numbered
                // lines on the ban screen.
                List<Map<String, Object>> warnings = mod.getWarnManager().getWarningsList(targetUUID);
                List<String> reasons = warnings.stream().map(w -> (String)w.get("reason")).collect(Collectors.toList());
                mod.getWarnManager().banPlayer(targetUUID, reasons);

                // Build ban message with all warnings
                StringBuilder banMessage = new StringBuilder();
                banMessage.append("§4§l[PERMANENTLY BANNED]\n\n");
                // The screen states the configured threshold, not the actual count. With a
                // threshold of 3 it reads 3 warnings even when the active count is higher.
                banMessage.append("§cYou have been banned for receiving ").append(autoActionThreshold).append(" warnings.\n\n");
                banMessage.append("§e§lYour warnings:\n");
                // Warnings are numbered from 1 in stored order, matching /belrirex warnings, and
                // expired ones are listed too.
                for (int i = 0; i < warnings.size(); i++) {
                    Map<String, Object> warning = warnings.get(i);
                    banMessage.append("§7").append(i + 1).append(". §f").append(warning.get("reason")).append("\n");
                }
                banMessage.append("\n§7This ban is permanent and cannot be appealed automatically.");

                target.connection.disconnect(Component.literal(banMessage.toString()));
                source.sendSuccess(() -> Component.literal("§c§l" + finalTarget.getName().getString() + " has been BANNED (warning " + warningCount + " - automatic ban)"), false);
            } else if (autoActionType.equalsIgnoreCase("KICK")) {
                // Automatic kick
                StringBuilder kickMessage = new StringBuilder();
                // The auto-kick screen shows the issuer, the latest reason and the count against
                // the threshold; no other state is changed.
                kickMessage.append("§c§l[KICKED - WARNING LIMIT REACHED]\n\n");
                kickMessage.append("§eYou have been kicked by ").append(issuer).append("\n");
                kickMessage.append("§eReason: §f").append(reason).append("\n\n");
                kickMessage.append("§7Warnings: ").append(warningCount).append("/").append(autoActionThreshold);

                // Only BAN and KICK are handled here. Any other auto-action type leaves this
                // branch having done nothing, and because the else branches are skipped, the
                // player receives no warning message.
                target.connection.disconnect(Component.literal(kickMessage.toString()));
                source.sendSuccess(() -> Component.literal("§e" + finalTarget.getName().getString() + " has been kicked (warning limit reached)"), false);
            }
        } else if (kickEnabled && warningCount >= kickThreshold) {
            // Kick without auto-ban (just warn about next action)
            StringBuilder kickMessage = new StringBuilder();
            // This kick is reached only when the auto-action branch above did not apply, either
            // because auto-action is off or because the active count is still below its threshold.
            kickMessage.append("§c§l[FINAL WARNING - KICKED]\n\n");
            kickMessage.append("§eYou have been kicked by ").append(issuer).append("\n");
            kickMessage.append("§eReason: §f").append(reason).append("\n\n");
            // The chances left are the auto-action threshold minus the active count. With a
            // threshold of 5 and 3 active warnings, the screen says 2 more chance(s).
            kickMessage.append("§c§lYou have ").append(autoActionThreshold - warningCount).append(" more chance(s)!\n");
            kickMessage.append("§cMore warnings and you will be §4§lPERMANENTLY BANNED§c!\n\n");
            kickMessage.append("§7Warnings: ").append(warningCount).append("/").append(autoActionThreshold);

            target.connection.disconnect(Component.literal(kickMessage.toString()));
            source.sendSuccess(() -> Component.literal("§e" + finalTarget.getName().getString() + " has been kicked (warning " + warningCount + ")"), false);
        } else {
            // Just warn them (no automatic action yet)
            target.sendSystemMessage(Component.literal("§c§l[WARNING]"));
            // Below every threshold the player stays online and gets five chat lines ending with
            // the count against the auto-action threshold, for example Warning: 1/3.
            target.sendSystemMessage(Component.literal("§eYou have been warned by " + issuer));
            target.sendSystemMessage(Component.literal("§eReason: §f" + reason));
            target.sendSystemMessage(Component.literal("§cPlease behave or further action will be taken."));
            target.sendSystemMessage(Component.literal("§7Warning: " + warningCount + "/" + autoActionThreshold));
        }

        return 1;
    }

    /**
     * Lists each stored warning of an online player with its date, reason and issuer, plus the ban
     * flag and, when expiry is enabled, how many warnings are still active.
     */
    private static int executeWarnings(CommandContext<CommandSourceStack> context, String playerName) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();

        ServerPlayer target = null;
        try {
            target = source.getServer().getPlayerList().getPlayerByName(playerName);
        } catch (Exception e) {
            // Player not online
        }

        // The UUID is taken from the live player, so this command needs the player online even
        // though warnings are kept while they are away.
        if (target == null) {
            source.sendSuccess(() -> Component.literal("§cPlayer not found or not online. Note: This command only works for online players."), false);
            return 0;
        }

        UUID targetUUID = target.getUUID();

        List<Map<String, Object>> warnings = mod.getWarnManager().getWarningsList(targetUUID);
        // Ban state is asked of the warning manager, the same manager that the ban handlers in
        // this file write to through banPlayer.
        boolean isBanned = mod.getWarnManager().isBanned(targetUUID);

        // Get escalation info
        long expiryMs = mod.getConfigManager().getWarningExpiryMs();
        int activeCount = mod.getWarnManager().getActiveWarningCount(targetUUID, expiryMs);

        source.sendSuccess(() -> Component.literal("§6§l=== Warnings for " + playerName + " ==="), false);
        // The active count is shown only when expiry is enabled, that is when expiryMs is above 0.
        // With expiry off, all warnings count and only the total is printed.
        source.sendSuccess(() -> Component.literal("§eTotal Warnings: §f" + warnings.size()
                + (expiryMs > 0 ? " §7(Active: §f" + activeCount + "§7)" : "")), false);
        source.sendSuccess(() -> Component.literal("§eBanned: §f" + (isBanned ? "§cYes" : "§aNo")), false);

        if (warnings.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§7No warnings found."), false);
        } else {
            source.sendSuccess(() -> Component.literal(""), false);
            for (int i = 0; i < warnings.size(); i++) {
                Map<String, Object> warning = warnings.get(i);
                // The timestamp is read as a Number, so both Integer and Long values from storage
                // are accepted. It is in milliseconds, as the comparison with currentTimeMillis
                // below requires.
                long timestamp = ((Number)warning.get("timestamp")).longValue();
                String reason = (String)warning.get("reason");
                String issuer = (String)warning.get("issuer");

                // Format timestamp for display
                String date = DateUtils.formatForDisplay(timestamp);

                // Mark expired warnings
                boolean isExpired = expiryMs > 0 && (System.currentTimeMillis() - timestamp) > expiryMs;
                // A warning is tagged expired when more than expiryMs has passed since it was
                // given. With expiry set to 7 days, a warning from 8 days ago is tagged and one
                // from 6 days ago is not; with expiryMs of 0, nothing is tagged.
                String expiredTag = isExpired ? " §8[EXPIRED]" : "";

                int index = i; // For lambda
                // Numbers are shown from 1, the same numbering that removewarning and remove
                // warning expect.
                source.sendSuccess(() -> Component.literal("§e#" + (index + 1) + " §7- §f" + date + expiredTag), false);
                source.sendSuccess(() -> Component.literal("  §7Reason: §f" + reason), false);
                source.sendSuccess(() -> Component.literal("  §7Warned by: §f" + issuer), false);
            }
        }

        return 1;
    }

    /**
     * Permanently bans an online player with a single reason, disconnects them with a ban screen
     * and alerts other staff. Offline players cannot be banned here, since the UUID comes from the
     * live player object.
     */
    private static int executeBan(CommandContext<CommandSourceStack> context, String playerName, String reason) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();

        ServerPlayer target = null;
        try {
            target = source.getServer().getPlayerList().getPlayerByName(playerName);
        } catch (Exception e) {
            // Player not online
        }

        if (target == null) {
            source.sendSuccess(() -> Component.literal("§cPlayer not found or not online."), false);
            return 0;
        }

        UUID targetUUID = target.getUUID();
        // banPlayer takes a list of reasons, the same shape the warning escalation passes with
        // many entries; here the list holds only the command's reason.
        List<String> reasons = new ArrayList<>();
        reasons.add(reason);
        // The ban is stored before the disconnect, so the player is banned by the time the
        // connection closes.
        mod.getWarnManager().banPlayer(targetUUID, reasons);

        // Kick the player with the ban message
        StringBuilder banMessage = new StringBuilder();
        banMessage.append("§4§l[BANNED]\n\n");
        banMessage.append("§cYou have been banned by an administrator.\n");
        banMessage.append("§eReason: §f").append(reason).append("\n\n");
        banMessage.append("§7This ban is permanent.");

        ServerPlayer finalTarget = target;
        target.connection.disconnect(Component.literal(banMessage.toString()));

        source.sendSuccess(() -> Component.literal("§c" + finalTarget.getName().getString() + " has been banned."), false);
        source.sendSuccess(() -> Component.literal("§7Reason: §f" + reason), false);

        // The alert manager may be absent; the ban is already stored, so it stands even when no
        // alert is sent.
        if (mod.getAlertManager() != null) {
            mod.getAlertManager().sendAlert(AlertType.BAN, finalTarget.getName().getString(),
                    source.getTextName(), reason);
        }

        return 1;
    }

    /**
     * Lifts a ban by dotted IPv4 address or by player name. For a name, the UUID comes from an
     * online player or, failing that, from the names the warning manager has stored.
     */
    private static int executeUnban(CommandContext<CommandSourceStack> context, String playerName, String reason) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        String executor = source.getTextName();

        // Check if it's an IP ban
        if (playerName.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            // IP Ban
            if (!mod.getWarnManager().isIPBanned(playerName)) {
                // An address that is not banned returns 0 without touching storage or the audit
                // log.
                source.sendSuccess(() -> Component.literal("§cIP address " + playerName + " is not banned."), false);
                return 0;
            }

            // This path lifts only the IP ban and sends no alert, unlike a player unban.
            mod.getWarnManager().unbanIP(playerName);
            mod.getWarnManager().addAuditLog("unban-ip", playerName, executor, reason);
            source.sendSuccess(() -> Component.literal("§aIP address " + playerName + " has been unbanned."), false);
            if (reason != null && !reason.isEmpty()) {
                source.sendSuccess(() -> Component.literal("§7Reason: §f" + reason), false);
            }
            return 1;
        }

        // Player Ban - try online player first
        ServerPlayer target = null;
        try {
            // An online player is looked up first; only when none matches is the stored name used.
            target = source.getServer().getPlayerList().getPlayerByName(playerName);
        } catch (Exception e) {
            // Player not online
        }

        UUID targetUUID;
        if (target != null) {
            targetUUID = target.getUUID();
        } else {
            // Look up the UUID by the stored player name
            targetUUID = mod.getWarnManager().getUUIDByName(playerName);
            // A name with no stored UUID cannot be resolved, because this branch looks nowhere
            // outside the online list and the warning manager.
            if (targetUUID == null) {
                source.sendSuccess(() -> Component.literal("§cPlayer '" + playerName + "' not found. They must have joined while this mod was active."), false);
                return 0;
            }
        }

        // Unbanning someone who is not banned returns 0 and writes no audit entry.
        if (!mod.getWarnManager().isBanned(targetUUID)) {
            source.sendSuccess(() -> Component.literal("§c" + playerName + " is not banned."), false);
            return 0;
        }

        mod.getWarnManager().unbanPlayerAndIPs(targetUUID);
        mod.getWarnManager().addAuditLog("unban", playerName, executor, reason);

        source.sendSuccess(() -> Component.literal("§a" + playerName + " has been unbanned."), false);
        if (reason != null && !reason.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§7Reason: §f" + reason), false);
        }
        // Warnings are left in place, so if the active count is still at a threshold, the next
        // warning can trigger the same action again.
        source.sendSuccess(() -> Component.literal("§7Note: Their warnings have not been cleared. Use §e/belrirex clearwarnings " + playerName + " §7to clear warnings."), false);

        if (mod.getAlertManager() != null) {
            mod.getAlertManager().sendAlert(AlertType.UNBAN, playerName, executor, reason);
        }

        return 1;
    }

    /**
     * Clears all warnings for a UUID given directly or for an online player's name. Unlike remove
     * and clear, it does not fall back to stored names, so an offline player needs their UUID.
     */
    private static int executeClearWarnings(CommandContext<CommandSourceStack> context, String playerNameOrUUID) {
        CommandSourceStack source = context.getSource();
        BelriRexMod mod = BelriRexMod.getInstance();

        UUID uuid = null;
        try {
            // UUID parsing is tried first, so a string in UUID form is never looked up as a name.
            uuid = UUID.fromString(playerNameOrUUID);
        } catch (IllegalArgumentException e) {
            // Not a UUID, try to find player by name
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerNameOrUUID);
            // An unknown or offline name returns 0, and the message points the sender to the UUID
            // form.
            if (player == null) {
                source.sendSuccess(() -> Component.literal("§cPlayer not found. Use UUID for offline players: /belrirex clearwarnings <uuid>"), false);
                return 0;
            }
            uuid = player.getUUID();
        }

        // clearWarnings is called without first checking that any warnings exist, so clearing an
        // empty record still reports success with 1.
        mod.getWarnManager().clearWarnings(uuid);
        UUID playerUUID = uuid;
        source.sendSuccess(() -> Component.literal("§aCleared all warnings for player with UUID: " + playerUUID), false);

        if (mod.getAlertManager() != null) {
            // The alert names the argument as typed, whether a name or a UUID, while the chat line
            // above shows the resolved UUID.
            mod.getAlertManager().sendAlert(AlertType.CLEAR_WARNINGS, playerNameOrUUID,
                    source.getTextName(), null);
        }

        return 1;
    }

    /**
     * Temporarily bans an online player for a parsed duration, disconnects them and sends an alert
     * with the duration appended to the reason.
     */
    private static int executeTempBan(CommandContext<CommandSourceStack> context,
                                       String playerName, String durationStr, String reason) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        String executor = source.getTextName();

        // Parse duration
        long durationMs = DurationUtils.parseDuration(durationStr);
        // The duration is validated before the player lookup, so a bad duration is reported first
        // even when the name is also wrong. Any parse result of 0 or less fails.
        if (durationMs <= 0) {
            source.sendSuccess(() -> Component.literal("§cInvalid duration. Use formats like 1h, 6h, 1d, 7d, 30d"), false);
            return 0;
        }

        // Find player
        ServerPlayer target = null;
        try {
            target = source.getServer().getPlayerList().getPlayerByName(playerName);
        } catch (Exception e) {
            // Player not online
        }

        if (target == null) {
            source.sendSuccess(() -> Component.literal("§cPlayer not found or not online."), false);
            return 0;
        }

        UUID targetUUID = target.getUUID();
        List<String> reasons = new ArrayList<>();
        reasons.add(reason);
        // The duration is passed in milliseconds, as returned by parseDuration, and the reason is
        // wrapped in a one-item list like the permanent ban.
        mod.getWarnManager().tempBanPlayer(targetUUID, reasons, durationMs);

        // The formatted text is produced once and reused on the ban screen, in the sender's line
        // and in the alert.
        String formattedDuration = DurationUtils.formatDuration(durationMs);

        // Kick the player with the tempban message
        StringBuilder banMessage = new StringBuilder();
        banMessage.append("§4§l[TEMPORARILY BANNED]\n\n");
        banMessage.append("§cYou have been temporarily banned.\n");
        banMessage.append("§eReason: §f").append(reason).append("\n");
        banMessage.append("§eDuration: §f").append(formattedDuration).append("\n\n");
        banMessage.append("§7You may rejoin after the ban expires.");

        ServerPlayer finalTarget = target;
        target.connection.disconnect(Component.literal(banMessage.toString()));

        source.sendSuccess(() -> Component.literal("§c" + finalTarget.getName().getString() +
                " has been temporarily banned for " + formattedDuration + "."), false);
        source.sendSuccess(() -> Component.literal("§7Reason: §f" + reason), false);

        if (mod.getAlertManager() != null) {
            // The alert takes only a reason string, so the duration is appended to the reason text
            // in brackets.
            mod.getAlertManager().sendAlert(AlertType.TEMPBAN, finalTarget.getName().getString(),
                    executor, reason + " (Duration: " + formattedDuration + ")");
        }

        return 1;
    }

    /**
     * Permanently mutes an online player, who stays connected and is told in chat. The manager is
     * called even if the player is already muted.
     */
    private static int executeMute(CommandContext<CommandSourceStack> context, String playerName, String reason) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        String executor = source.getTextName();

        // Find player
        ServerPlayer target = null;
        try {
            target = source.getServer().getPlayerList().getPlayerByName(playerName);
        } catch (Exception e) {
            // Player not online
        }

        if (target == null) {
            source.sendSuccess(() -> Component.literal("§cPlayer not found or not online."), false);
            return 0;
        }

        UUID targetUUID = target.getUUID();
        // The executor's name is passed with the mute as its issuer.
        mod.getWarnManager().mutePlayer(targetUUID, reason, executor);

        ServerPlayer finalTarget = target;
        target.sendSystemMessage(Component.literal("§c[BelriRex] §7You have been permanently muted. Reason: §c" + reason));

        source.sendSuccess(() -> Component.literal("§a" + finalTarget.getName().getString() +
                " has been permanently muted."), false);
        source.sendSuccess(() -> Component.literal("§7Reason: §f" + reason), false);

        if (mod.getAlertManager() != null) {
            mod.getAlertManager().sendAlert(AlertType.MUTE, finalTarget.getName().getString(), executor, reason);
        }

        return 1;
    }

    /**
     * Temporary form of mute. The duration is validated first, then the mute is stored with its
     * length in milliseconds, and the player is told how long it lasts.
     */
    private static int executeTempMute(CommandContext<CommandSourceStack> context,
                                        String playerName, String durationStr, String reason) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        String executor = source.getTextName();

        // Parse duration
        long durationMs = DurationUtils.parseDuration(durationStr);
        if (durationMs <= 0) {
            source.sendSuccess(() -> Component.literal("§cInvalid duration. Use formats like 10m, 1h, 6h, 1d"), false);
            return 0;
        }

        // Find player
        ServerPlayer target = null;
        try {
            target = source.getServer().getPlayerList().getPlayerByName(playerName);
        } catch (Exception e) {
            // Player not online
        }

        if (target == null) {
            source.sendSuccess(() -> Component.literal("§cPlayer not found or not online."), false);
            return 0;
        }

        UUID targetUUID = target.getUUID();
        String formattedDuration = DurationUtils.formatDuration(durationMs);
        // The same millisecond value that was checked above is stored, so a duration that passed
        // validation is always positive here.
        mod.getWarnManager().tempMutePlayer(targetUUID, reason, executor, durationMs);

        ServerPlayer finalTarget = target;
        target.sendSystemMessage(Component.literal("§c[BelriRex] §7You have been muted for §c" +
                formattedDuration + "§7. Reason: §c" + reason));

        source.sendSuccess(() -> Component.literal("§a" + finalTarget.getName().getString() +
                " has been muted for " + formattedDuration + "."), false);
        source.sendSuccess(() -> Component.literal("§7Reason: §f" + reason), false);

        if (mod.getAlertManager() != null) {
            mod.getAlertManager().sendAlert(AlertType.TEMPMUTE, finalTarget.getName().getString(),
                    executor, reason + " (Duration: " + formattedDuration + ")");
        }

        return 1;
    }

    /**
     * Lifts a mute from an online player only. The mute check keeps the command from reporting
     * success when there was nothing to lift.
     */
    private static int executeUnmute(CommandContext<CommandSourceStack> context, String playerName) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        String executor = source.getTextName();

        // Find player
        ServerPlayer target = null;
        try {
            target = source.getServer().getPlayerList().getPlayerByName(playerName);
        } catch (Exception e) {
            // Player not online
        }

        if (target == null) {
            source.sendSuccess(() -> Component.literal("§cPlayer not found or not online."), false);
            return 0;
        }

        UUID targetUUID = target.getUUID();

        // A player who is not muted gets no message, and the command returns 0 before the manager
        // is touched.
        if (!mod.getWarnManager().isMuted(targetUUID)) {
            source.sendSuccess(() -> Component.literal("§c" + playerName + " is not muted."), false);
            return 0;
        }

        mod.getWarnManager().unmutePlayer(targetUUID);

        ServerPlayer finalTarget = target;
        target.sendSystemMessage(Component.literal("§a[BelriRex] §7You have been unmuted."));

        source.sendSuccess(() -> Component.literal("§a" + finalTarget.getName().getString() +
                " has been unmuted."), false);

        if (mod.getAlertManager() != null) {
            mod.getAlertManager().sendAlert(AlertType.UNMUTE, finalTarget.getName().getString(), executor, null);
        }

        return 1;
    }

    /**
     * Package-private rather than private, so other classes in this package can register it too.
     * It reads the player and reason arguments from the context by name, so any command tree that
     * uses it must name its arguments exactly player and reason.
     */
    static int executeReport(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        BelriRexMod mod = BelriRexMod.getInstance();

        // Must be a player
        if (!(source.getEntity() instanceof ServerPlayer)) {
            // Errors here use sendFailure, which shows them in the failure style, while the rest
            // of this class reports errors through sendSuccess with colour codes.
            source.sendFailure(Component.literal("This command can only be used by players."));
            return 0;
        }

        ServerPlayer reporter = (ServerPlayer) source.getEntity();

        // Check if reports enabled
        if (!mod.getConfigManager().isReportsEnabled()) {
            // The config switch is checked before the manager, so a disabled system is reported as
            // disabled even if the manager was never set up.
            source.sendFailure(Component.literal("§cThe report system is currently disabled."));
            return 0;
        }

        ReportManager reportManager = mod.getReportManager();
        if (reportManager == null) {
            source.sendFailure(Component.literal("§cThe report system is not initialized."));
            return 0;
        }

        // Check cooldown
        UUID reporterUUID = reporter.getUUID();
        // The cooldown is keyed by the reporter's UUID and checked before the arguments are read.
        // The remaining wait is reported in whole seconds.
        if (reportManager.isOnCooldown(reporterUUID)) {
            int remaining = reportManager.getRemainingCooldown(reporterUUID);
            source.sendFailure(Component.literal("§cYou must wait " + remaining + " seconds before submitting another report."));
            return 0;
        }

        String targetName = StringArgumentType.getString(context, "player");
        String reason = StringArgumentType.getString(context, "reason");

        // Can't report yourself
        String reporterName = reporter.getName().getString();
        // Self-reports are caught by comparing names while ignoring case, so the reporter's own
        // name in different capitals is still refused. The target does not have to be online or
        // known.
        if (reporterName.equalsIgnoreCase(targetName)) {
            source.sendFailure(Component.literal("§cYou cannot report yourself."));
            return 0;
        }

        // The report is handed to the manager with the reporter's name and UUID and the target
        // name as typed; any further handling is up to the report manager.
        reportManager.submitReport(reporterName, reporterUUID, targetName, reason);

        source.sendSuccess(() -> Component.literal("§aYour report has been submitted. Thank you!"), false);
        source.sendSuccess(() -> Component.literal("§7Reported §f" + targetName + " §7for: §f" + reason), false);

        return 1;
    }

    /**
     * Manages the per-player list of trusted addresses. The action comes from the literals in
     * register, and ip is null for list and clear.
     */
    private static int executeTrustIP(CommandContext<CommandSourceStack> context, String action, String playerName, String ip) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();

        // Resolve player UUID
        UUID targetUUID = null;
        // Here the order is online name, then UUID text, then stored name. In remove, clear and
        // alts, UUID text is tried first, so here a string in UUID form is first looked up as an
        // online player name.
        ServerPlayer onlinePlayer = source.getServer().getPlayerList().getPlayerByName(playerName);
        if (onlinePlayer != null) {
            targetUUID = onlinePlayer.getUUID();
        } else {
            try {
                targetUUID = UUID.fromString(playerName);
            } catch (IllegalArgumentException e) {
                targetUUID = mod.getWarnManager().getUUIDByName(playerName);
            }
        }

        if (targetUUID == null) {
            source.sendSuccess(() -> Component.literal("§cPlayer '" + playerName + "' not found. They must have joined while this mod was active."), false);
            return 0;
        }

        final UUID finalUUID = targetUUID;

        // Through the tree, action is one of the four literals, so the default branch runs only if
        // some other caller passes a different value.
        switch (action) {
            case "add":
                // In the tree, ip is null only for list and clear; these checks stop add and
                // remove if they are reached without an address.
                if (ip == null || ip.isEmpty()) {
                    source.sendSuccess(() -> Component.literal("§cUsage: /belrirex trustip add <player> <ip>"), false);
                    return 0;
                }
                // The address is stored as typed; isValidIP is not used on this path.
                mod.getWarnManager().addTrustedIP(finalUUID, ip);
                source.sendSuccess(() -> Component.literal("§aAdded trusted IP §f" + ip + " §afor §f" + playerName + "§a."), false);
                break;

            case "remove":
                if (ip == null || ip.isEmpty()) {
                    source.sendSuccess(() -> Component.literal("§cUsage: /belrirex trustip remove <player> <ip>"), false);
                    return 0;
                }
                mod.getWarnManager().removeTrustedIP(finalUUID, ip);
                source.sendSuccess(() -> Component.literal("§aRemoved trusted IP §f" + ip + " §afor §f" + playerName + "§a."), false);
                break;

            case "list":
                // The list is printed with 1-based numbers, but removal works by address text, not
                // by these numbers.
                List<String> trustedIPs = mod.getWarnManager().getTrustedIPs(finalUUID);
                source.sendSuccess(() -> Component.literal("§6§l=== Trusted IPs for " + playerName + " ==="), false);
                if (trustedIPs.isEmpty()) {
                    source.sendSuccess(() -> Component.literal("§7No trusted IPs registered."), false);
                } else {
                    for (int i = 0; i < trustedIPs.size(); i++) {
                        final int idx = i;
                        // idx is a final copy of the loop counter, needed because lambdas cannot
                        // capture i, which changes on each pass.
                        source.sendSuccess(() -> Component.literal("§7" + (idx + 1) + ". §f" + IPMaskUtil.mask(trustedIPs.get(idx), source.hasPermission(4), mod.getConfigManager())), false);
                    }
                }
                break;

            case "clear":
                mod.getWarnManager().clearTrustedIPs(finalUUID);
                source.sendSuccess(() -> Component.literal("§aCleared all trusted IPs for §f" + playerName + "§a."), false);
                break;

            default:
                source.sendSuccess(() -> Component.literal("§cUnknown subcommand. Use: add, remove, list, clear"), false);
                return 0;
        }

        return 1;
    }

    /**
     * Removes one warning by its 1-based number, the same numbering that /belrirex warnings
     * shows. The player may be offline.
     */
    private static int executeRemoveWarning(CommandContext<CommandSourceStack> context, String playerName, String indexStr) {
        // Resolution tries UUID text first, then an online name, then the stored name, so it works
        // for offline players the manager has seen.
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        String executor = source.getTextName();

        // Resolve player UUID (online or offline)
        UUID playerUUID = null;
        try {
            playerUUID = UUID.fromString(playerName);
        } catch (IllegalArgumentException e) {
            ServerPlayer onlinePlayer = source.getServer().getPlayerList().getPlayerByName(playerName);
            if (onlinePlayer != null) {
                playerUUID = onlinePlayer.getUUID();
            } else {
                playerUUID = mod.getWarnManager().getUUIDByName(playerName);
            }
        }

        if (playerUUID == null) {
            source.sendSuccess(() -> Component.literal("§cPlayer '" + playerName + "' not found."), false);
            return 0;
        }

        final UUID finalUUID = playerUUID;

        // Parse warning index
        int index;
        try {
            // Non-numeric input fails here with 0 before the warning list is read.
            index = Integer.parseInt(indexStr);
        } catch (NumberFormatException e) {
            source.sendSuccess(() -> Component.literal("§cInvalid warning number. Must be a number."), false);
            return 0;
        }

        List<Map<String, Object>> warnings = mod.getWarnManager().getWarningsList(finalUUID);
        // The number is checked against the stored list, expired warnings included. With three
        // warnings, 1 to 3 are accepted while 0 and 4 fail, and the message gives the real count.
        if (index < 1 || index > warnings.size()) {
            source.sendSuccess(() -> Component.literal("§cInvalid warning number. Player has " + warnings.size() + " warning(s)."), false);
            return 0;
        }

        // Get warning info before removal
        Map<String, Object> warning = warnings.get(index - 1);
        // The reason and date are read from the entry before removal, so they can still be shown
        // and logged once it is gone.
        String reason = (String) warning.get("reason");
        long timestamp = ((Number) warning.get("timestamp")).longValue();
        String date = DateUtils.formatForDisplay(timestamp);

        // removeWarning gets the 1-based number as typed, the same convention executeRemove uses
        // below. Its return value is not read here because the range check above has already
        // passed.
        mod.getWarnManager().removeWarning(finalUUID, index);
        mod.getWarnManager().addAuditLog("remove-warning", playerName, executor, "Removed warning #" + index + ": " + reason);

        source.sendSuccess(() -> Component.literal("§aRemoved warning §f#" + index + " §afrom §f" + playerName + "§a:"), false);
        source.sendSuccess(() -> Component.literal("§7  Reason: §f" + reason), false);
        source.sendSuccess(() -> Component.literal("§7  Date: §f" + date), false);
        // The remaining count is worked out from the list read before removal, so removing one of
        // three warnings shows 2.
        source.sendSuccess(() -> Component.literal("§7Remaining warnings: §f" + (warnings.size() - 1)), false);

        if (mod.getAlertManager() != null) {
            mod.getAlertManager().sendAlert(AlertType.REMOVE_WARNING, playerName, executor, "Removed warning #" + index + ": " + reason);
        }

        return 1;
    }

    /**
     * Finds other accounts that used any of the player's recorded addresses and prints each one
     * with the number of addresses it shares.
     */
    private static int executeAlts(CommandContext<CommandSourceStack> context, String playerName) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();

        // Resolve player UUID
        UUID uuid = null;
        try {
            uuid = UUID.fromString(playerName);
        } catch (IllegalArgumentException e) {
            ServerPlayer onlinePlayer = source.getServer().getPlayerList().getPlayerByName(playerName);
            if (onlinePlayer != null) {
                uuid = onlinePlayer.getUUID();
            } else {
                uuid = mod.getWarnManager().getUUIDByName(playerName);
            }
        }

        if (uuid == null) {
            source.sendSuccess(() -> Component.literal("§cPlayer '" + playerName + "' not found."), false);
            return 0;
        }

        final UUID finalUUID = uuid;
        List<String> ips = mod.getWarnManager().getPlayerIPs(finalUUID);
        // A player with no recorded addresses gets an informational line and the command still
        // returns 1, since having no history is not an error.
        if (ips.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§eNo IP history found for " + playerName), false);
            return 1;
        }

        // The map is keyed by account UUID strings, each mapped to its list of shared addresses;
        // the queried player is skipped by comparing strings.
        Map<String, List<String>> alts = mod.getWarnManager().getAltsByIPs(ips);

        source.sendSuccess(() -> Component.literal("§6§l=== Alt Accounts for " + playerName + " ==="), false);

        boolean hasAlts = false;
        for (Map.Entry<String, List<String>> entry : alts.entrySet()) {
            String altUuidStr = entry.getKey();
            // Skip if it's the player themselves
            if (altUuidStr.equals(finalUUID.toString())) continue;

            try {
                UUID altUuid = UUID.fromString(altUuidStr);
                String altName = mod.getWarnManager().getPlayerName(altUuid);
                // Accounts without a stored name are shown by their UUID string.
                final String displayName = altName != null ? altName : altUuidStr;
                // The shared count is the size of that account's address list: a count of 1 prints
                // shared IP, and anything higher prints shared IPs.
                final int sharedCount = entry.getValue().size();

                source.sendSuccess(() -> Component.literal("§e" + displayName + " §7(" + sharedCount + " shared IP" +
                        (sharedCount > 1 ? "s" : "") + ")"), false);
                // hasAlts is set only for keys that parse as UUIDs. If every other key fails to
                // parse, the raw keys are printed and the No alt accounts found line appears as
                // well.
                hasAlts = true;
            } catch (Exception e) {
                // Invalid UUID format, display as is
                source.sendSuccess(() -> Component.literal("§7" + altUuidStr), false);
            }
        }

        if (!hasAlts) {
            source.sendSuccess(() -> Component.literal("§7No alt accounts found."), false);
        }

        return 1;
    }

    /**
     * Copies all data from the storage in use into a newly opened storage of the other kind and
     * prints the counts. It does not switch the live backend.
     */
    private static int executeMigrate(CommandContext<CommandSourceStack> context, String targetType) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();

        // The current backend is read from the config as MySQL or not. Anything that is not MySQL
        // counts as the yaml side, so only two states are compared.
        boolean currentIsMySQL = mod.getConfigManager().isDatabaseMySQL();
        boolean targetIsMySQL = "mysql".equalsIgnoreCase(targetType);
        boolean targetIsYaml = "yaml".equalsIgnoreCase(targetType);

        if (!targetIsMySQL && !targetIsYaml) {
            source.sendSuccess(() -> Component.literal("§cInvalid target. Use: yaml or mysql"), false);
            return 0;
        }

        // Migrating to the kind already in use is refused. With the config on MySQL, migrate mysql
        // returns 0, while migrate yaml goes ahead.
        if (currentIsMySQL == targetIsMySQL) {
            source.sendSuccess(() -> Component.literal("§cAlready using " + targetType.toUpperCase() + " storage. No migration needed."), false);
            return 0;
        }

        source.sendSuccess(() -> Component.literal("§eStarting migration to " + targetType.toUpperCase() + "..."), false);

        // The source is the storage instance the warning manager is using right now, so it is left
        // open at the end.
        StorageProvider src = mod.getWarnManager().getStorage();
        StorageProvider tgt;
        try {
            if (targetIsMySQL) {
                // Building the target can fail, for example when the database cannot be reached.
                // In that case the exception message is shown and the command returns 0 before
                // anything is copied.
                tgt = new MySQLStorageProvider(mod);
            } else {
                tgt = new TomlStorageProvider(mod);
            }
        } catch (Exception e) {
            source.sendSuccess(() -> Component.literal("§cFailed to connect to target storage: " + e.getMessage()), false);
            return 0;
        }

        // The migration runs to completion inside this call, on the thread running the command,
        // and only then are the counts printed.
        MigrationResult result = new MigrationService().migrate(src, tgt);

        source.sendSuccess(() -> Component.literal("§aMigration complete!"), false);
        source.sendSuccess(() -> Component.literal("§e  Players migrated: §f" + result.playersMigrated), false);
        source.sendSuccess(() -> Component.literal("§e  Warnings migrated: §f" + result.warningsMigrated), false);
        source.sendSuccess(() -> Component.literal("§e  Bans migrated: §f" + result.bansMigrated), false);
        source.sendSuccess(() -> Component.literal("§e  Mutes migrated: §f" + result.mutesMigrated), false);
        source.sendSuccess(() -> Component.literal("§e  IP history entries: §f" + result.ipHistoryMigrated), false);
        source.sendSuccess(() -> Component.literal("§e  IP bans migrated: §f" + result.ipBansMigrated), false);
        source.sendSuccess(() -> Component.literal("§e  Audit entries migrated: §f" + result.auditsMigrated), false);
        // Errors during the migration are collected rather than thrown, and only their count is
        // shown here.
        if (!result.errors.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§c  Errors: " + result.errors.size() + " (check console)"), false);
        }
        // The live backend still points at the old storage, so the operator must change the config
        // and reload before the new data is used.
        source.sendSuccess(() -> Component.literal("§eUpdate §fdatabase.type§e in config.toml and run §f/pc reload"), false);

        // Only the target is closed, since the source belongs to the warning manager. Errors on
        // close are ignored and do not change the return value.
        try { tgt.close(); } catch (Exception ignored) {}
        return 1;
    }

    /**
     * Deletes old records of one kind, or of every kind, from the current storage and prints how
     * many were removed.
     */
    private static int executePurge(CommandContext<CommandSourceStack> context, String type, String daysStr) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();

        int days;
        try {
            days = Integer.parseInt(daysStr);
            // Zero and negative values are sent into the same catch as non-numbers, so 0, -3 and
            // abc all give the same message.
            if (days <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            source.sendSuccess(() -> Component.literal("§cInvalid days value: " + daysStr), false);
            return 0;
        }

        // The cast to long comes before the multiplication, so the arithmetic is done in 64 bits.
        // For example, 30 days gives 2,592,000,000 ms, which is above the 32-bit int limit of
        // 2,147,483,647.
        long olderThanMs = (long) days * 24 * 60 * 60 * 1000;
        StorageProvider storage = mod.getWarnManager().getStorage();

        // The type is lowercased, so WARNINGS and warnings both select the first case.
        switch (type.toLowerCase()) {
            case "warnings": {
                int w = storage.purgeWarnings(olderThanMs);
                source.sendSuccess(() -> Component.literal("§aPurged §f" + w + "§a warning(s) older than " + days + " days."), false);
                break;
            }
            case "bans": {
                int b = storage.purgeExpiredBans(olderThanMs);
                source.sendSuccess(() -> Component.literal("§aPurged §f" + b + "§a expired ban(s) older than " + days + " days."), false);
                break;
            }
            case "mutes": {
                int m = storage.purgeExpiredMutes(olderThanMs);
                source.sendSuccess(() -> Component.literal("§aPurged §f" + m + "§a expired mute(s) older than " + days + " days."), false);
                break;
            }
            case "iplogs": {
                int ip = storage.purgeIPHistory(olderThanMs);
                // This count is of players, not of history entries, as returned by purgeIPHistory.
                source.sendSuccess(() -> Component.literal("§aPurged IP history for §f" + ip + "§a player(s) inactive for " + days + " days."), false);
                break;
            }
            case "auditlog": {
                int a = storage.purgeAuditLog(olderThanMs);
                source.sendSuccess(() -> Component.literal("§aPurged §f" + a + "§a audit log entries older than " + days + " days."), false);
                break;
            }
            case "inactive": {
                int p = storage.purgeInactivePlayers(olderThanMs);
                source.sendSuccess(() -> Component.literal("§aPurged §f" + p + "§a inactive player record(s) not seen for " + days + " days."), false);
                break;
            }
            case "all": {
                // all runs the six purges in a fixed order with the same cutoff, then prints each
                // count separately.
                int tw = storage.purgeWarnings(olderThanMs);
                int tb = storage.purgeExpiredBans(olderThanMs);
                int tm = storage.purgeExpiredMutes(olderThanMs);
                int ti = storage.purgeIPHistory(olderThanMs);
                int ta = storage.purgeAuditLog(olderThanMs);
                int tp = storage.purgeInactivePlayers(olderThanMs);
                source.sendSuccess(() -> Component.literal("§aPurge complete (older than " + days + " days):"), false);
                source.sendSuccess(() -> Component.literal("§e  Warnings: §f" + tw), false);
                source.sendSuccess(() -> Component.literal("§e  Expired bans: §f" + tb), false);
                source.sendSuccess(() -> Component.literal("§e  Expired mutes: §f" + tm), false);
                source.sendSuccess(() -> Component.literal("§e  IP history: §f" + ti), false);
                source.sendSuccess(() -> Component.literal("§e  Audit log: §f" + ta), false);
                source.sendSuccess(() -> Component.literal("§e  Inactive players: §f" + tp), false);
                break;
            }
            default:
                source.sendSuccess(() -> Component.literal("§cInvalid type. Use: warnings, bans, mutes, iplogs, auditlog, inactive, or all"), false);
                return 0;
        }
        return 1;
    }

    /**
     * Wipes either all warnings or the ban record of a player, found by UUID text, online name or
     * stored name, then logs the action and sends an alert.
     */
    private static int executeClear(CommandContext<CommandSourceStack> context, String type, String playerName) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        String executor = source.getTextName();

        // Resolve UUID
        UUID uuid = null;
        try {
            uuid = UUID.fromString(playerName);
        } catch (IllegalArgumentException e) {
            ServerPlayer onlinePlayer = source.getServer().getPlayerList().getPlayerByName(playerName);
            if (onlinePlayer != null) {
                uuid = onlinePlayer.getUUID();
            } else {
                uuid = mod.getWarnManager().getUUIDByName(playerName);
            }
        }

        if (uuid == null) {
            source.sendSuccess(() -> Component.literal("§cPlayer '" + playerName + "' not found."), false);
            return 0;
        }

        final UUID finalUUID = uuid;
        // The stored name is preferred for display, so a UUID argument is shown as the player's
        // name when the manager knows it.
        String resolvedName = mod.getWarnManager().getPlayerName(finalUUID);
        final String displayName = resolvedName != null ? resolvedName : playerName;

        switch (type.toLowerCase()) {
            // Both warning and warnings are accepted, although only warning is suggested.
            case "warning":
            case "warnings":
                mod.getWarnManager().clearWarnings(finalUUID);
                mod.getWarnManager().addAuditLog("clear-warnings", displayName, executor, null);
                if (mod.getAlertManager() != null) {
                    mod.getAlertManager().sendAlert(AlertType.CLEAR_WARNINGS, displayName, executor, null);
                }
                source.sendSuccess(() -> Component.literal("§aCleared all warnings for §f" + displayName), false);
                break;
            case "ban":
                mod.getWarnManager().clearBanRecord(finalUUID);
                mod.getWarnManager().addAuditLog("clear-ban", displayName, executor, null);
                if (mod.getAlertManager() != null) {
                    // Clearing a ban record is reported with the UNBAN alert type.
                    mod.getAlertManager().sendAlert(AlertType.UNBAN, displayName, executor, null);
                }
                source.sendSuccess(() -> Component.literal("§aCleared ban record for §f" + displayName), false);
                break;
            default:
                source.sendSuccess(() -> Component.literal("§cInvalid type. Use: warning or ban"), false);
                return 0;
        }
        return 1;
    }

    /**
     * Works like clear but takes an optional 1-based number for warnings. This handler writes
     * audit entries and sends no alerts.
     */
    private static int executeRemove(CommandContext<CommandSourceStack> context, String type, String playerName, String indexStr) {
        BelriRexMod mod = BelriRexMod.getInstance();
        CommandSourceStack source = context.getSource();
        String executor = source.getTextName();

        // Resolve UUID
        UUID uuid = null;
        try {
            uuid = UUID.fromString(playerName);
        } catch (IllegalArgumentException e) {
            ServerPlayer onlinePlayer = source.getServer().getPlayerList().getPlayerByName(playerName);
            if (onlinePlayer != null) {
                uuid = onlinePlayer.getUUID();
            } else {
                uuid = mod.getWarnManager().getUUIDByName(playerName);
            }
        }

        if (uuid == null) {
            source.sendSuccess(() -> Component.literal("§cPlayer '" + playerName + "' not found."), false);
            return 0;
        }

        final UUID finalUUID = uuid;
        String resolvedName = mod.getWarnManager().getPlayerName(finalUUID);
        final String displayName = resolvedName != null ? resolvedName : playerName;

        switch (type.toLowerCase()) {
            case "warning":
            case "warnings":
                // With no number given, all warnings are cleared, the same as clear warning but
                // without an alert.
                if (indexStr == null) {
                    // Clear all warnings
                    mod.getWarnManager().clearWarnings(finalUUID);
                    mod.getWarnManager().addAuditLog("clear-warnings", displayName, executor, null);
                    source.sendSuccess(() -> Component.literal("§aCleared all warnings for §f" + displayName), false);
                } else {
                    // Remove specific warning by 1-based index
                    int index;
                    try {
                        // A non-numeric number returns 0 before anything is removed.
                        index = Integer.parseInt(indexStr);
                    } catch (NumberFormatException e) {
                        source.sendSuccess(() -> Component.literal("§cInvalid warning index: " + indexStr), false);
                        return 0;
                    }
                    // The manager's boolean result decides the reply. This path has no range check
                    // of its own, so a false result is reported as not found and returns 0.
                    boolean removed = mod.getWarnManager().removeWarning(finalUUID, index);
                    if (removed) {
                        mod.getWarnManager().addAuditLog("remove-warning", displayName + " #" + index, executor, null);
                        source.sendSuccess(() -> Component.literal("§aRemoved warning #" + index + " from §f" + displayName), false);
                    } else {
                        source.sendSuccess(() -> Component.literal("§cWarning #" + index + " not found for " + displayName), false);
                        return 0;
                    }
                }
                break;
            case "ban":
                // For bans, any number argument is ignored and the whole ban record is cleared.
                mod.getWarnManager().clearBanRecord(finalUUID);
                mod.getWarnManager().addAuditLog("clear-ban", displayName, executor, null);
                source.sendSuccess(() -> Component.literal("§aCleared ban record for §f" + displayName), false);
                break;
            default:
                source.sendSuccess(() -> Component.literal("§cInvalid type. Use: warning or ban"), false);
                return 0;
        }
        return 1;
    }
}

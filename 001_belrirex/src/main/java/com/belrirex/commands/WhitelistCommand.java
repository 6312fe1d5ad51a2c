/*
 * Lets a sender holding belrirex.whitelist add or remove a known player's UUID in the plugin's
 * whitelist service. The login check consults that service to skip IP screening. Every path,
 * refusals and bad input included, replies to the sender and returns true, so Bukkit never prints
 * its own usage text.
 */
package com.belrirex.commands;

import com.belrirex.BelriRex;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles "/belrirex whitelist <add|remove> <player>"; args[0] is the subcommand word, so the
 * action is args[1] and the name args[2].
 */
public class WhitelistCommand implements CommandExecutor {

    private final BelriRex plugin;
    /**
     * § is the colour code sign, so this prefix is sent already coloured: white brackets, a gold
     * name and a gray body.
     */
    private static final String PREFIX = "§f[§6BelriRex§f] §7";

    public WhitelistCommand(BelriRex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("belrirex.whitelist")) {
            sender.sendMessage(PREFIX + "You don't have permission to manage the whitelist.");
            return true;
        }

        // Three arguments are needed because args[0] is the subcommand word; "whitelist add" alone
        // is only two and gets the usage line.
        if (args.length < 3) {
            sender.sendMessage(PREFIX + "Usage: /belrirex whitelist <add|remove> <player>");
            return true;
        }

        // Lowercasing lets "ADD" or "Remove" match the comparisons below.
        String action = args[1].toLowerCase();
        String playerName = args[2];
        // The name lookup can return a player who never joined, which the check below rejects.
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);

        // Only players who are online or have joined before are accepted.
        if (target == null || target.getName() == null || !(target.isOnline() || target.hasPlayedBefore())) {
            sender.sendMessage(PREFIX + "Player '" + playerName + "' not found.");
            return true;
        }
        // The whitelist is keyed by UUID, matching the login check, which tests the event's unique
        // ID rather than the name.
        UUID targetUUID = target.getUniqueId();

        if ("add".equals(action)) {
            // Add and remove return false when nothing changed, and save the file only on an
            // actual change.
            if (plugin.getWhitelistService().addToWhitelist(targetUUID)) {
                sender.sendMessage(PREFIX + "Player §a" + playerName + " §7has been §aadded §7to the whitelist.");
            } else {
                sender.sendMessage(PREFIX + "Player " + playerName + " is already whitelisted.");
            }
        } else if ("remove".equals(action)) {
            if (plugin.getWhitelistService().removeFromWhitelist(targetUUID)) {
                sender.sendMessage(PREFIX + "Player §c" + playerName + " §7has been §cremoved §7from the whitelist.");
            } else {
                sender.sendMessage(PREFIX + "Player " + playerName + " is not in the whitelist.");
            }
        } else {
            sender.sendMessage(PREFIX + "Usage: /belrirex whitelist <add|remove> <player>");
        }
        return true;
    }
}

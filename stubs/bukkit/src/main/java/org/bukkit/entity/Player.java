// Stand-in for the Bukkit API interface org.bukkit.entity.Player.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, OfflinePlayer {

    /** The address the player connected from. */
    InetSocketAddress getAddress();
}

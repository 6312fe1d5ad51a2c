// Stand-in for the Bukkit API interface org.bukkit.Server: the members the plugin, bStats and JavaPlugin call.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    String getName();

    String getVersion();

    boolean getOnlineMode();

    CommandSender getConsoleSender();

    Collection<? extends Player> getOnlinePlayers();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** Always answers: a name the server never saw gives a player with that name (and its offline-mode id). */
    OfflinePlayer getOfflinePlayer(String name);

    /** Always answers: an id the server never saw gives a player without a name. */
    OfflinePlayer getOfflinePlayer(UUID id);

    /** Every player who ever joined this server. */
    OfflinePlayer[] getOfflinePlayers();

    Player getPlayer(UUID id);

    /** The online player with this name, ignoring case, or null. */
    Player getPlayerExact(String name);

    /** The command a plugin declared in its plugin.yml under this name, or null. */
    PluginCommand getPluginCommand(String name);
}

// Stand-in for the Bukkit API interface org.bukkit.plugin.PluginManager.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    /** Registers every @EventHandler method of the listener; the plugin must be enabled. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the plugin's onDisable (once), cancels its tasks and drops its listeners. */
    void disablePlugin(Plugin plugin);
}

// Stand-in for the Bukkit API interface org.bukkit.command.CommandExecutor.
package org.bukkit.command;

public interface CommandExecutor {

    /** False makes the server send the command's usage text from plugin.yml. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}

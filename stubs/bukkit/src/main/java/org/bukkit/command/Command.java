// Stand-in for the Bukkit API class org.bukkit.command.Command: the command handed to an executor.
package org.bukkit.command;

public class Command {
}

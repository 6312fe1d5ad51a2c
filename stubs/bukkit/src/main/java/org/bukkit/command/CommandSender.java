// Stand-in for the Bukkit/Paper API interface org.bukkit.command.CommandSender: an adventure Audience
// (sendMessage(Component)) that also takes plain strings.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}

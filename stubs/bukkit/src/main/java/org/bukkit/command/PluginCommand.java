// Stand-in for the Bukkit API class org.bukkit.command.PluginCommand: a command a plugin declares in plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin owner;
    private final String usage;
    private final String permission;
    private final String permissionMessage;
    private final List<String> aliases = new ArrayList<>();
    private CommandExecutor executor;

    /** entry: the command's map from plugin.yml (usage, permission, permission-message, aliases), may be null. */
    public PluginCommand(String name, Plugin owner, Map<?, ?> entry) {
        super(name);
        this.owner = owner;
        Map<?, ?> map = entry == null ? Map.of() : entry;
        this.usage = map.get("usage") == null ? null : map.get("usage").toString();
        this.permission = map.get("permission") == null ? null : map.get("permission").toString();
        this.permissionMessage = map.get("permission-message") == null ? null : map.get("permission-message").toString();
        Object a = map.get("aliases");
        if (a instanceof List<?> list) {
            list.forEach(o -> aliases.add(o.toString()));
        } else if (a != null) {
            aliases.add(a.toString());
        }
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /** Runs the command as the server does: refused while the plugin is disabled or without the declared permission. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getDescription().getFullName()
                    + " - plugin is disabled.");
            return true;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(permissionMessage != null ? permissionMessage
                    : "I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        boolean handled = executor != null && executor.onCommand(sender, this, label, args);
        if (!handled && usage != null) {
            for (String line : usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }
}

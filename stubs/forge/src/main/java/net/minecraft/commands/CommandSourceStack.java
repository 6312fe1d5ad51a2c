// Stand-in for Minecraft 1.20.1's CommandSourceStack (who runs a command, with what permission), under its SRG names.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final CommandSource source;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;

    public CommandSourceStack(CommandSource source, int permissionLevel, String textName, MinecraftServer server) {
        this.source = source;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendSuccess: the feedback goes to the source; when broadcast, the server console also logs it for a player source. */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        Component text = message.get();
        source.m_213846_(text);
        if (broadcast && source != server) {
            server.print("[" + textName + ": " + text.getString() + "]");
        }
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getTextName */
    public String m_81368_() {
        return textName;
    }
}

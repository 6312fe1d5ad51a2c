// Stand-in for Minecraft 1.20.1's ServerPlayer (a player joined to this server), under its SRG names.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/**
 * Prints a player's system messages to the server console in this stub, unlike Minecraft, which
 * sends them to the player's client.
 */
public class ServerPlayer extends Player implements CommandSource {
    /** connection */
    public final ServerGamePacketListenerImpl f_8906_;
    private final MinecraftServer server;
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, GameProfile profile, Connection connection, int permissionLevel) {
        super(profile);
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.f_8906_ = new ServerGamePacketListenerImpl(server, connection, this);
    }

    /** sendSystemMessage: printed as sent to this player. */
    @Override
    public void m_213846_(Component message) {
        server.print("[to " + m_36316_().getName() + "] " + message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, permissionLevel, m_36316_().getName(), server);
    }
}

// Stand-in for Minecraft's ServerPlayer: an online player with its connection; messages sent to it are printed.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

import java.net.SocketAddress;
import java.util.UUID;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, UUID uuid, String name, SocketAddress address, int permissionLevel) {
        super(uuid, name);
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.connection = new ServerGamePacketListenerImpl(server, this, address);
    }

    @Override
    protected int getPermissionLevel() {
        return permissionLevel;
    }

    /**
     * Prints the line on the server's output and skips it once disconnected, whereas Minecraft's
     * version sends a system chat packet to the client.
     */
    public void sendSystemMessage(Component message) {
        if (!connection.isDisconnected()) {
            server.output("[" + getName().getString() + "] " + message.getString());
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, getName().getString(), permissionLevel);
    }

    public boolean hasDisconnected() {
        return connection.isDisconnected();
    }
}

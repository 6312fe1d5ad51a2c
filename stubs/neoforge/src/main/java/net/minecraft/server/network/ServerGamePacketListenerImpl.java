// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection (its address, and disconnecting it).
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.net.SocketAddress;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final SocketAddress address;
    private volatile boolean disconnected;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, SocketAddress address) {
        this.server = server;
        this.player = player;
        this.address = address;
    }

    public SocketAddress getRemoteAddress() {
        return address;
    }

    /** The player sees the reason at once; the server drops the player on its own thread afterwards, as the network layer does. */
    public void disconnect(Component reason) {
        if (disconnected) {
            return;
        }
        disconnected = true;
        server.output("[" + player.getName().getString() + " disconnected] " + reason.getString());
        server.tell(() -> server.getPlayerList().remove(player));
    }

    public boolean isDisconnected() {
        return disconnected;
    }
}

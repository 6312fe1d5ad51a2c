// Stand-in for Minecraft 1.20.1's ServerGamePacketListenerImpl (a joined player's connection handler), under its SRG names.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** connection */
    public final Connection f_9742_;
    private final MinecraftServer server;
    private final ServerPlayer player;
    private volatile boolean disconnected;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.player = player;
    }

    /** disconnect: the player leaves the server with this message (printed). */
    public void m_9942_(Component reason) {
        synchronized (this) {
            if (disconnected) {
                return;
            }
            disconnected = true;
        }
        server.m_6846_().remove(player);
        server.print(player.m_36316_().getName() + " lost connection: " + reason.getString());
    }
}

// Stand-in for Minecraft's CommandSourceStack: who runs a command (the console or a player) and where its feedback goes.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final String textName;
    private final int permissionLevel;

    /** player is null for the console. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, String textName, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.textName = textName;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Entity getEntity() {
        return player;
    }

    public String getTextName() {
        return textName;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** With broadcastToAdmins, other operators see "[name: message]", and the console does when a player ran it. */
    public void sendSuccess(Supplier<Component> supplier, boolean broadcastToAdmins) {
        Component message = supplier.get();
        send(message);
        if (broadcastToAdmins) {
            Component echo = Component.literal("[" + textName + ": " + message.getString() + "]");
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                if (other != player && other.hasPermissions(2)) {
                    other.sendSystemMessage(echo);
                }
            }
            if (player != null) {
                server.sendSystemMessage(echo);
            }
        }
    }

    public void sendFailure(Component message) {
        send(message);
    }

    private void send(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            server.sendSystemMessage(message);
        }
    }
}

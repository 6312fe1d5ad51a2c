// Part of the Bukkit host stand-in: an online player (org.bukkit.entity.Player). What the plugin sends the player
// is printed as "[to <name>] <text>".
package org.bukkit.standin;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final boolean op;

    StandInPlayer(StandInServer server, String name, UUID uuid, InetSocketAddress address, boolean op) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.op = op;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] ", message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(StandInServer.render(message));
    }

    /** An op has every permission except those declared 'default: false'; others those declared true (or not op). */
    @Override
    public boolean hasPermission(String permission) {
        return server.permits(permission, op);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(uuid) == this;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.hasPlayed(uuid);
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }
}

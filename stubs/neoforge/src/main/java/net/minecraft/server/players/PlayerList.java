// Stand-in for Minecraft's PlayerList: the online players; adding and removing one fires NeoForge's login/logout events.
package net.minecraft.server.players;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getName().getString().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Only adds the player, prints a join line and posts the login event, whereas Minecraft's
     * version also takes the connection, loads player data and broadcasts the join message to
     * everyone.
     */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        server.output("[server] " + player.getName().getString() + " joined the game from " + player.connection.getRemoteAddress());
        server.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        if (!players.contains(player)) {
            return;
        }
        server.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        server.output("[server] " + player.getName().getString() + " left the game");
    }
}

// Stand-in for the Bukkit API class org.bukkit.event.player.PlayerJoinEvent: fired on the main thread once a player is in.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent {

    private final Player player;

    public PlayerJoinEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}

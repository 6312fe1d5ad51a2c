// Stand-in for the Bukkit API interface org.bukkit.OfflinePlayer.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    /** Null when the server has no name for this id. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** Whether the server has a record of this player from a join. */
    boolean hasPlayedBefore();
}

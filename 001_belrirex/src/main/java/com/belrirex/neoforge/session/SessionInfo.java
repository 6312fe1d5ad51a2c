/*
 * Immutable value object for one player's session. The name, UUID and connection time are passed
 * in at construction, kept in final fields, and returned unchanged by the getters and by toString.
 */
package com.belrirex.neoforge.session;

import java.util.UUID;

/**
 * Represents a single player session with connection metadata
 */
public class SessionInfo {
    private final String playerName;
    private final UUID uuid;
    private final long connectionTime; // timestamp in milliseconds

    public SessionInfo(String playerName, UUID uuid, long connectionTime) {
        this.playerName = playerName;
        this.uuid = uuid;
        this.connectionTime = connectionTime;
    }

    public String getPlayerName() {
        return playerName;
    }

    public UUID getUuid() {
        return uuid;
    }

    public long getConnectionTime() {
        return connectionTime;
    }

    @Override
    public String toString() {
        return "SessionInfo{playerName='" + playerName + "', uuid=" + uuid + ", connectionTime=" + connectionTime + "}";
    }
}

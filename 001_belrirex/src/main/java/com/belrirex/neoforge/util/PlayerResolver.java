/*
 * Maps between player names and UUIDs, preferring the live server player list. It falls back to
 * the warn manager's lookups when the player is offline or no server is available.
 */
package com.belrirex.neoforge.util;

import com.belrirex.neoforge.BelriRexMod;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerResolver {
    private final BelriRexMod mod;

    public PlayerResolver(BelriRexMod mod) {
        this.mod = mod;
    }

    public UUID resolve(String name) {
        // The server is null-checked before each use; without a server only the fallback is tried.
        if (mod.getServer() != null) {
            ServerPlayer online = mod.getServer().getPlayerList().getPlayerByName(name);
            if (online != null) return online.getUUID();
        }
        return mod.getWarnManager().getUUIDByName(name);
    }

    public String getName(UUID uuid) {
        if (mod.getServer() != null) {
            ServerPlayer online = mod.getServer().getPlayerList().getPlayer(uuid);
            if (online != null) return online.getName().getString();
        }
        return mod.getWarnManager().getPlayerName(uuid);
    }

    /**
     * Online-only lookups return null when no server is available or the player is not connected,
     * with no fallback.
     */
    public ServerPlayer getOnlinePlayer(String name) {
        if (mod.getServer() == null) return null;
        return mod.getServer().getPlayerList().getPlayerByName(name);
    }

    public ServerPlayer getOnlinePlayer(UUID uuid) {
        if (mod.getServer() == null) return null;
        return mod.getServer().getPlayerList().getPlayer(uuid);
    }
}

/*
 * Runs on each logout of a server player and undoes login bookkeeping. The session is looked up by
 * the textual IP address and the player's name, and AutoMod's per-player state is dropped by UUID.
 */
package com.belrirex.neoforge.listener;

import com.belrirex.neoforge.BelriRexMod;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Ends the player's session on its IP and forgets their chat history when they leave.
 */
public class PlayerDisconnectListener {
    private final BelriRexMod mod;

    public PlayerDisconnectListener(BelriRexMod mod) {
        this.mod = mod;
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        SocketAddress address = player.connection.getRemoteAddress();
        // A connection with no socket IP skips only the session removal; the history clearing
        // below still runs.
        if (address instanceof InetSocketAddress inet) {
            mod.getSessionManager().removeSession(inet.getAddress().getHostAddress(), player.getName().getString());
        }
        mod.getAutoModManager().clearPlayerHistory(player.getUUID());
    }
}

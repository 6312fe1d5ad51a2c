package com.belrirex.neoforge.listener;

import com.belrirex.neoforge.BelriRexMod;
import com.belrirex.neoforge.automod.AutoModManager;
import com.belrirex.neoforge.util.DateUtils;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Blocks chat from muted players, then runs AutoMod on every other message.
 */
public class ChatListener {
    private final BelriRexMod mod;

    public ChatListener(BelriRexMod mod) {
        this.mod = mod;
    }

    @SubscribeEvent
    public void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        UUID uuid = player.getUUID();

        // isMuted drops an expired mute, so a mute that ran out lets the message through.
        if (mod.getWarnManager().isMuted(uuid)) {
            event.setCanceled(true);
            String reason = mod.getWarnManager().getMuteReason(uuid);
            long expiry = mod.getWarnManager().getMuteExpiry(uuid);
            player.sendSystemMessage(Component.literal("§c[BelriRex] §7You are muted. Reason: §c" + reason));
            // Expiry is -1 for a permanent mute, else the end time in epoch milliseconds.
            player.sendSystemMessage(Component.literal(expiry > 0
                    ? "§7Your mute expires: §f" + DateUtils.formatForDisplay(expiry)
                    : "§7This mute is permanent."));
            return;
        }

        AutoModManager.AutoModResult result = mod.getAutoModManager().evaluate(player, event.getRawText());
        if (result.isViolation()) {
            event.setCanceled(true);
            mod.getAutoModManager().executeAction(player, result, event.getRawText());
        }
    }
}

/*
 * Checks staff logins against the trusted IPs the warn manager stores per UUID. Non-staff players
 * and connections without a socket IP leave first. An account with no trusted IP gets the current
 * one when auto-trust is on, and a trusted address passes. Any other address is logged, handled by
 * the configured action, and then reported as an IP_MISMATCH alert.
 */
package com.belrirex.neoforge.listener;

import com.belrirex.neoforge.BelriRexMod;
import com.belrirex.neoforge.alerts.AlertType;
import com.belrirex.neoforge.config.ConfigManager;
import com.belrirex.neoforge.luckperms.LuckPermsHook;
import com.belrirex.neoforge.warn.WarnManager;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Staff accounts may only log in from their trusted IPs. Staff are players holding the protected
 * permission through LuckPerms when it is present, else players with permission level 2.
 */
public class StaffIPProtectionListener {
    private final BelriRexMod mod;

    public StaffIPProtectionListener(BelriRexMod mod) {
        this.mod = mod;
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SocketAddress socketAddress = player.connection.getRemoteAddress();
        if (!(socketAddress instanceof InetSocketAddress inetAddress) || !isStaff(player)) {
            return;
        }

        ConfigManager config = mod.getConfigManager();
        WarnManager warns = mod.getWarnManager();
        UUID uuid = player.getUUID();
        String name = player.getName().getString();
        String ip = inetAddress.getAddress().getHostAddress();

        List<String> trusted = warns.getTrustedIPs(uuid);
        // With auto-trust off, an empty list matches no address, so every login of that staff
        // account takes the mismatch path.
        if (trusted.isEmpty() && config.isAutoTrustFirstIP()) {
            warns.addTrustedIP(uuid, ip);
            mod.getLogger().info("[StaffIP] Trusted first IP of " + name);
            return;
        }
        if (warns.isTrustedIP(uuid, ip)) {
            return;
        }

        mod.getLogger().warn(config.getStaffIPAlertMessage().replace("{player}", name).replace("{ip}", ip));
        String action = config.getStaffIPProtectionAction();
        // The action is matched ignoring case: "auto-ban" bans the IP and kicks, "alert-only" lets
        // the player stay, and any other value, including an unknown one, only kicks.
        if ("auto-ban".equalsIgnoreCase(action)) {
            // The address is banned rather than the account, which still belongs to the staff member.
            warns.getStorage().banIP(ip, uuid.toString(), List.of("Unrecognized IP for staff account " + name));
            warns.addAuditLog("auto-ban-ip", name + " (" + ip + ")", "BelriRex", "Staff IP mismatch");
            player.connection.disconnect(Component.literal(config.getStaffIPKickMessage()));
        } else if (!"alert-only".equalsIgnoreCase(action)) {
            player.connection.disconnect(Component.literal(config.getStaffIPKickMessage()));
        }
        // The alert goes out whatever the action was, with the IP as its details and "BelriRex" as
        // the executor.
        mod.getAlertManager().sendAlert(AlertType.IP_MISMATCH, name, "BelriRex", ip);
    }

    private boolean isStaff(ServerPlayer player) {
        LuckPermsHook luckPerms = mod.getLuckPermsHook();
        // When LuckPerms is present, the node replaces the level check entirely, so an operator
        // without the node is not treated as staff.
        if (luckPerms != null) {
            return luckPerms.hasPermission(player, mod.getConfigManager().getStaffIPProtectedPermission());
        }
        return player.hasPermissions(2);
    }
}

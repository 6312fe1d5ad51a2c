package com.belrirex.neoforge.luckperms;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.minecraft.server.level.ServerPlayer;

/**
 * Permission checks through the LuckPerms API. Only isPresent() may be called when LuckPerms is
 * not installed.
 */
public class LuckPermsHook {
    private final LuckPerms luckPerms;

    /**
     * Throws IllegalStateException when the API classes are there but LuckPerms has not loaded.
     */
    public LuckPermsHook() {
        this.luckPerms = LuckPermsProvider.get();
    }

    /**
     * Probes for the API class by name, so calling this never links a LuckPerms class.
     */
    public static boolean isPresent() {
        try {
            Class.forName("net.luckperms.api.LuckPermsProvider", false, LuckPermsHook.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * False for a player whose LuckPerms user is not loaded.
     */
    public boolean hasPermission(ServerPlayer player, String node) {
        User user = luckPerms.getUserManager().getUser(player.getUUID());
        return user != null && user.getCachedData().getPermissionData().checkPermission(node).asBoolean();
    }
}

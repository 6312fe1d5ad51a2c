// Stand-in for Minecraft 1.20.1's Player entity, under its SRG names.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;

import java.util.UUID;

public abstract class Player {
    private final GameProfile gameProfile;

    protected Player(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return gameProfile;
    }

    /** getUUID */
    public UUID m_20148_() {
        return gameProfile.getId();
    }

    /** getName */
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }
}

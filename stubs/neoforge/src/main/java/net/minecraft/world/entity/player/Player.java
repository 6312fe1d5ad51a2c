// Stand-in for Minecraft's Player: the entity PlayerEvent carries, with its profile name and permission level.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import java.util.UUID;

public abstract class Player extends Entity {
    private final String name;

    protected Player(UUID uuid, String name) {
        super(uuid);
        this.name = name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    protected abstract int getPermissionLevel();

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }
}

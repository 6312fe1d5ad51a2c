// Stand-in for Minecraft's Entity: what a command source's entity is; here only players exist.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

import java.util.UUID;

public abstract class Entity {
    private final UUID uuid;

    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public abstract Component getName();
}

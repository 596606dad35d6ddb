// Stand-in for Minecraft (the host, not served here): the level the client shows.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public Iterable<net.minecraft.world.entity.Entity> entitiesForRendering() { return entities(); }
    public void addEntity(net.minecraft.world.entity.Entity entity) { addFreshEntity(entity); }

    /** Removes the client's copy of an entity that the server says is gone. */
    public void removeEntity(int id, net.minecraft.world.entity.Entity.RemovalReason reason) {
        net.minecraft.world.entity.Entity entity = getEntity(id);
        if (entity != null) entity.setRemoved(reason);
    }

    /** Advances the level one client tick, between LevelTickEvent.Pre and Post: time, then every entity. */
    public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Pre(() -> true, this));
        gameTime++;
        dayTime++;
        for (net.minecraft.world.entity.Entity entity : entities()) {
            if (entity.isRemoved()) continue;
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(entity)).isCanceled()) continue;
            entity.tick();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(entity));
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Post(() -> true, this));
    }

    /** Closes the connection to the server; the stand-in host has none. */
    public void disconnect() {}
    @Override public MinecraftServer getServer() { return null; }
}

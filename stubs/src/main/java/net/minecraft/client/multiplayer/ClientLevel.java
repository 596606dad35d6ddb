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

    /** Closes the connection to the server; the stand-in host has none. */
    public void disconnect() {}
    @Override public MinecraftServer getServer() { return null; }
}

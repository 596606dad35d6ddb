// Stand-in for Minecraft (the host, not served here): the client's game connection, which adds the entities the
// server tells it of to the client level (a copy of each, made from its type) and removes those that are gone.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.world.entity.Entity;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public ClientLevel getLevel() { return minecraft.level; }

    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        ClientLevel level = minecraft.level;
        // A type that the client cannot make (a player's: other players join by their own packets) adds nothing.
        Entity entity = level == null ? null : packet.getType().create(level);
        if (entity == null) return;
        entity.recreateFromPacket(packet);
        level.addEntity(entity);
    }

    @Override
    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        if (minecraft.level == null) return;
        for (int id : packet.getEntityIds()) minecraft.level.removeEntity(id, Entity.RemovalReason.DISCARDED);
    }
}

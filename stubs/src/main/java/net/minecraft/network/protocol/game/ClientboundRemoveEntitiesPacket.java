// Stand-in for Minecraft (the host, not served here): tells a client that entities it tracked are gone.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final List<Integer> entityIds;

    public ClientboundRemoveEntitiesPacket(List<Integer> entityIds) {
        this.entityIds = List.copyOf(entityIds);
    }

    @Override public void handle(ClientGamePacketListener handler) { handler.handleRemoveEntities(this); }

    public List<Integer> getEntityIds() { return entityIds; }
}

// Stand-in for Minecraft (the host, not served here): the client's side of the game connection, the packets
// it handles.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
    void handleAddEntity(ClientboundAddEntityPacket packet);

    void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet);
}

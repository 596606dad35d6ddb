// Stand-in for Minecraft (the host, not served here): a packet of the game's own protocol, handled by the
// receiving side's listener.
package net.minecraft.network.protocol;

public interface Packet<T> {
    void handle(T handler);
}

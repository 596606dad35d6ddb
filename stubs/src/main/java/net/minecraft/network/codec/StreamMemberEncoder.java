// Stand-in for Minecraft (the host, not served here): a value's own "write me to this buffer" method.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}

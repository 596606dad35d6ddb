// Stand-in for Minecraft (the host, not served here): writes a value to a network buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}

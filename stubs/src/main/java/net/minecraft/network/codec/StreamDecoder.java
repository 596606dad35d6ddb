// Stand-in for Minecraft (the host, not served here): reads a value from a network buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}

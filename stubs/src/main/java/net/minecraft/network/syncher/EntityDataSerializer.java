// Stand-in for Minecraft (the host, not served here): EntityDataSerializer.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}

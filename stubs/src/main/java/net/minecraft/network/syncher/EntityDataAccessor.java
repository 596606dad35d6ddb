// Stand-in for Minecraft (the host, not served here): EntityDataAccessor.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}

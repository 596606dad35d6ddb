// Stand-in for Minecraft (the host, not served here): how a synced entity value is copied (and sent).
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    default T copy(T value) { return value; }
}

// Stand-in for Minecraft (the host, not served here): HolderLookup.
package net.minecraft.core;

public interface HolderLookup {
    public interface Provider {
        /** Ops of the given format that carry these registries along, for codecs that read entries. */
        default <V> net.minecraft.resources.RegistryOps<V> createSerializationContext(com.mojang.serialization.DynamicOps<V> ops) {
            return net.minecraft.resources.RegistryOps.create(ops, this);
        }
    }
}

// Stand-in for NeoForge (the host, not served here): builds a custom registry.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryBuilder<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;

    public RegistryBuilder(ResourceKey<? extends Registry<T>> registryKey) {
        this.registryKey = registryKey;
    }

    /**
     * These three settings are ignored in this stub, unlike NeoForge, which applies them to the
     * registry it builds.
     */
    public RegistryBuilder<T> sync(boolean sync) { return this; }
    public RegistryBuilder<T> defaultKey(ResourceLocation key) { return this; }
    public RegistryBuilder<T> maxId(int maxId) { return this; }

    public Registry<T> create() {
        return new MappedRegistry<>(registryKey);
    }
}

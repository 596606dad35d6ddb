// Stand-in for Minecraft (the host, not served here): access to the registries of a server or level.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The built-in registries (the root registry of registries). */
    RegistryAccess BUILTIN = new RegistryAccess() {};

    /** Registry access that no longer changes. */
    interface Frozen extends RegistryAccess {
        Frozen BUILTIN = new Frozen() {};
    }

    @SuppressWarnings("unchecked")
    default <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        // Reads the built-in root for every access, unlike the game.
        return Optional.ofNullable((Registry<E>) BuiltInRegistries.REGISTRY.get(key.location()));
    }

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
}

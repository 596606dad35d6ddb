// Stand-in for NeoForge (the host, not served here): a handle to an entry a DeferredRegister will
// register; it looks the value up in its registry when asked.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T>, Holder<R> {
    protected final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return create(ResourceKey.create(registryKey, id));
    }

    /**
     * This stub looks the registry and the value up again on every call, unlike NeoForge, which
     * binds the holder once the value is found and keeps it.
     */
    @SuppressWarnings("unchecked")
    private R lookup() {
        Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
        return registry == null ? null : registry.get(key.location());
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        R value = lookup();
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return (T) value;
    }

    @Override public R value() { return get(); }
    @Override public boolean isBound() { return lookup() != null; }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }
    public ResourceLocation getId() { return key.location(); }
    public ResourceKey<R> getKey() { return key; }
    public Optional<T> asOptional() { return isBound() ? Optional.of(get()) : Optional.empty(); }

    @Override public boolean equals(Object o) { return o instanceof DeferredHolder<?, ?> other && other.key == key; }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}

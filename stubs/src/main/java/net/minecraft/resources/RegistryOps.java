// Stand-in for Minecraft (the host, not served here): DynamicOps of some format that also carry the
// registries, for codecs that read registry entries.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

public class RegistryOps<T> extends DelegatingOps<T> {
    private final HolderLookup.Provider lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        super(delegate);
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        return new RegistryOps<>(delegate, lookupProvider);
    }

    public HolderLookup.Provider lookupProvider() { return lookupProvider; }

    public <U> RegistryOps<U> withParent(DynamicOps<U> newDelegate) {
        return newDelegate == delegate ? (RegistryOps<U>) this : new RegistryOps<>(newDelegate, lookupProvider);
    }

    @Override
    public String toString() { return "RegistryOps[" + delegate + "]"; }
}

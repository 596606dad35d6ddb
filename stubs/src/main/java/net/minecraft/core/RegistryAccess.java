// Stand-in for Minecraft (the host, not served here): RegistryAccess.
package net.minecraft.core;

public interface RegistryAccess extends net.minecraft.core.HolderLookup.Provider {
}

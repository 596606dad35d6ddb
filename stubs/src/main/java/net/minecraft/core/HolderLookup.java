// Stand-in for Minecraft (the host, not served here): HolderLookup.
package net.minecraft.core;

public interface HolderLookup {
    public interface Provider {
    }
}

// Stand-in for NeoForge (the host, not served here): ItemCapability.
package net.neoforged.neoforge.capabilities;

public final class ItemCapability<T, C> {
}

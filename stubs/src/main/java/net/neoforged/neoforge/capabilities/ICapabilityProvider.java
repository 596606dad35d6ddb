// Stand-in for NeoForge (the host, not served here): ICapabilityProvider.
package net.neoforged.neoforge.capabilities;

public interface ICapabilityProvider<O, C, T> {
}

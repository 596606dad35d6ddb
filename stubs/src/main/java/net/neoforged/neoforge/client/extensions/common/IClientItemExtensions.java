// Stand-in for NeoForge (the host, not served here): IClientItemExtensions.
package net.neoforged.neoforge.client.extensions.common;

public interface IClientItemExtensions {
}

// Stand-in for NeoForge (the host, not served here): NeoForgeStreamCodecs.
package net.neoforged.neoforge.network.codec;

public class NeoForgeStreamCodecs {
}

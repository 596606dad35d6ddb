// Stand-in for NeoForge (the host, not served here): FMLPaths.
package net.neoforged.fml.loading;

public class FMLPaths {
}

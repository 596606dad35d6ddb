// Stand-in for NeoForge's mod loader (the host, not served here): the side this process runs as.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * Set by the launcher here; final in NeoForge.
     */
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = false;
}

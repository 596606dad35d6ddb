// Stand-in for NeoForge (the host, not served here): the server that is running, if any.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Set by the launcher when it starts (or stops) the server. */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}

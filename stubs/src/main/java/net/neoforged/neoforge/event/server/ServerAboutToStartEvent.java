// Stand-in for NeoForge (the host, not served here): a server lifecycle event on the game bus.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent() {}

    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}

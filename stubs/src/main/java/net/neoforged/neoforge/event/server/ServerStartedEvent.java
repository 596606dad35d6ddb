// Stand-in for NeoForge (the host, not served here): a server lifecycle event on the game bus.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent() {}

    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}

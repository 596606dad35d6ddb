// Stand-in for NeoForge (the host, not served here): a server lifecycle event on the game bus.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent() {}

    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}

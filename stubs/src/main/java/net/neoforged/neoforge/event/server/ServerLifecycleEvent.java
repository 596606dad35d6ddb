// Stand-in for NeoForge (the host, not served here): the base of the server lifecycle events.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public abstract class ServerLifecycleEvent extends Event {
    protected final MinecraftServer server;

    protected ServerLifecycleEvent(MinecraftServer server) {
        this.server = server;
    }

    /**
     * NeoForge has no such constructor; its events take the server.
     */
    protected ServerLifecycleEvent() {
        this(ServerLifecycleHooks.getCurrentServer());
    }

    public MinecraftServer getServer() { return server; }
}

// Stand-in for NeoForge (the host, not served here): a server lifecycle event on the game bus.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerAboutToStartEvent extends Event {
}

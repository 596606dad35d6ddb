// Stand-in for NeoForge (the host, not served here): RegisterClientCommandsEvent.
package net.neoforged.neoforge.client.event;

public class RegisterClientCommandsEvent extends net.neoforged.bus.api.Event {
}

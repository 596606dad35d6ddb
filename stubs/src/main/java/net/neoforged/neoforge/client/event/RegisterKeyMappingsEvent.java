// Stand-in for NeoForge (the host, not served here): RegisterKeyMappingsEvent.
package net.neoforged.neoforge.client.event;

public class RegisterKeyMappingsEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}

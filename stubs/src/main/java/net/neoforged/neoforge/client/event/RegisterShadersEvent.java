// Stand-in for NeoForge (the host, not served here): RegisterShadersEvent.
package net.neoforged.neoforge.client.event;

public class RegisterShadersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}

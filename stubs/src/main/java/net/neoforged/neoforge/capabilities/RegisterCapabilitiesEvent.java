// Stand-in for NeoForge (the host, not served here): RegisterCapabilitiesEvent.
package net.neoforged.neoforge.capabilities;

public class RegisterCapabilitiesEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}

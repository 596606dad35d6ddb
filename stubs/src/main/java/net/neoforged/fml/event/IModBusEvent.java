// Stand-in for NeoForge (the host, not served here): IModBusEvent.
package net.neoforged.fml.event;

public interface IModBusEvent {
}

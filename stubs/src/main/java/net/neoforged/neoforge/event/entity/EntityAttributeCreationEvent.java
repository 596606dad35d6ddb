// Stand-in for NeoForge (the host, not served here): EntityAttributeCreationEvent.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeCreationEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}

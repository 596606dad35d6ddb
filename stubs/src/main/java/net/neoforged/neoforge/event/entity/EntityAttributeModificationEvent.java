// Stand-in for NeoForge (the host, not served here): EntityAttributeModificationEvent.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeModificationEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}

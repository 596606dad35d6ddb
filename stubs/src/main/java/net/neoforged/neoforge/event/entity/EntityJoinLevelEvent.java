// Stand-in for NeoForge (the host, not served here): EntityJoinLevelEvent.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent extends net.neoforged.neoforge.event.entity.EntityEvent implements net.neoforged.bus.api.ICancellableEvent {
}

// Stand-in for NeoForge (the host, not served here): EntityLeaveLevelEvent.
package net.neoforged.neoforge.event.entity;

public class EntityLeaveLevelEvent extends net.neoforged.neoforge.event.entity.EntityEvent {
}

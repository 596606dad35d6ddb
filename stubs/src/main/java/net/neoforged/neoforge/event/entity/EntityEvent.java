// Stand-in for NeoForge (the host, not served here): EntityEvent.
package net.neoforged.neoforge.event.entity;

public abstract class EntityEvent extends net.neoforged.bus.api.Event {
    public static class Size extends net.neoforged.neoforge.event.entity.EntityEvent {
    }
}

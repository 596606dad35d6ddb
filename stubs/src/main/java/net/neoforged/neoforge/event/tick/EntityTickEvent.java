// Stand-in for NeoForge (the host, not served here): EntityTickEvent.
package net.neoforged.neoforge.event.tick;

public abstract class EntityTickEvent extends net.neoforged.neoforge.event.entity.EntityEvent {
    public static class Pre extends net.neoforged.neoforge.event.tick.EntityTickEvent implements net.neoforged.bus.api.ICancellableEvent {
    }
    public static class Post extends net.neoforged.neoforge.event.tick.EntityTickEvent {
    }
}

// Stand-in for NeoForge (the host, not served here): EntityRenderersEvent.
package net.neoforged.neoforge.client.event;

public abstract class EntityRenderersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    public static class RegisterRenderers extends net.neoforged.neoforge.client.event.EntityRenderersEvent {
    }
}

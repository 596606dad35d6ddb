// Stand-in for NeoForge (the host, not served here): RenderGuiLayerEvent.
package net.neoforged.neoforge.client.event;

public abstract class RenderGuiLayerEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends net.neoforged.neoforge.client.event.RenderGuiLayerEvent implements net.neoforged.bus.api.ICancellableEvent {
    }
}

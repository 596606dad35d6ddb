// Stand-in for NeoForge (the host, not served here): RenderFrameEvent.
package net.neoforged.neoforge.client.event;

public abstract class RenderFrameEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends net.neoforged.neoforge.client.event.RenderFrameEvent {
    }
}

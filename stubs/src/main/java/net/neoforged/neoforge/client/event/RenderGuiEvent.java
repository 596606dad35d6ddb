// Stand-in for NeoForge (the host, not served here): RenderGuiEvent.
package net.neoforged.neoforge.client.event;

public abstract class RenderGuiEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends net.neoforged.neoforge.client.event.RenderGuiEvent {
    }
    public static class Post extends net.neoforged.neoforge.client.event.RenderGuiEvent {
    }
}

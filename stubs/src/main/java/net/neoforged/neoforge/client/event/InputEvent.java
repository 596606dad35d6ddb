// Stand-in for NeoForge (the host, not served here): InputEvent.
package net.neoforged.neoforge.client.event;

public abstract class InputEvent extends net.neoforged.bus.api.Event {
    public static class Key extends net.neoforged.neoforge.client.event.InputEvent {
    }
    public static abstract class MouseButton extends net.neoforged.neoforge.client.event.InputEvent {
    }
    public static class MouseScrollingEvent extends net.neoforged.neoforge.client.event.InputEvent implements net.neoforged.bus.api.ICancellableEvent {
    }
}

// Stand-in for NeoForge (the host, not served here): ViewportEvent.
package net.neoforged.neoforge.client.event;

public abstract class ViewportEvent extends net.neoforged.bus.api.Event {
    public static class ComputeCameraAngles extends net.neoforged.neoforge.client.event.ViewportEvent {
    }
    public static class ComputeFov extends net.neoforged.neoforge.client.event.ViewportEvent {
    }
}

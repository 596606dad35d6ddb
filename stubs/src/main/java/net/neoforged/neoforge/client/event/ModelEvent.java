// Stand-in for NeoForge (the host, not served here): ModelEvent.
package net.neoforged.neoforge.client.event;

public abstract class ModelEvent extends net.neoforged.bus.api.Event {
    public static class BakingCompleted extends net.neoforged.neoforge.client.event.ModelEvent implements net.neoforged.fml.event.IModBusEvent {
    }
    public static class RegisterAdditional extends net.neoforged.neoforge.client.event.ModelEvent implements net.neoforged.fml.event.IModBusEvent {
    }
}

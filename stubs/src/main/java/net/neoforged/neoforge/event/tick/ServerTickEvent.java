// Stand-in for NeoForge (the host, not served here): ServerTickEvent.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends net.neoforged.neoforge.event.tick.ServerTickEvent {
    }
    public static class Post extends net.neoforged.neoforge.event.tick.ServerTickEvent {
    }
}

// Stand-in for NeoForge (the host, not served here): PlayerInteractEvent.
package net.neoforged.neoforge.event.entity.player;

public abstract class PlayerInteractEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    public static class LeftClickEmpty extends net.neoforged.neoforge.event.entity.player.PlayerInteractEvent {
    }
}

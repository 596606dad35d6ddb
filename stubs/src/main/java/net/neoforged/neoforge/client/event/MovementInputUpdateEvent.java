// Stand-in for NeoForge (the host, not served here): MovementInputUpdateEvent.
package net.neoforged.neoforge.client.event;

public class MovementInputUpdateEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
}

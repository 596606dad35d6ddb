// Stand-in for NeoForge (the host, not served here): LevelEvent.
package net.neoforged.neoforge.event.level;

public abstract class LevelEvent extends net.neoforged.bus.api.Event {
}

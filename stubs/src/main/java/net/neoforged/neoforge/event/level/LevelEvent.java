// Stand-in for NeoForge (the host, not served here): an event about a level.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelEvent extends Event {
    /**
     * NeoForge's holds a LevelAccessor, not a Level.
     */
    private final Level level;

    public LevelEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() { return level; }

    public static class Load extends LevelEvent {
        public Load(Level level) { super(level); }
    }

    public static class Unload extends LevelEvent {
        public Unload(Level level) { super(level); }
    }
}

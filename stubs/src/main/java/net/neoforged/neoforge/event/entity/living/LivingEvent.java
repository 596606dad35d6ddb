// Stand-in for NeoForge (the host, not served here): LivingEvent.
package net.neoforged.neoforge.event.entity.living;

public abstract class LivingEvent extends net.neoforged.neoforge.event.entity.EntityEvent {
    public static class LivingJumpEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {
    }
}

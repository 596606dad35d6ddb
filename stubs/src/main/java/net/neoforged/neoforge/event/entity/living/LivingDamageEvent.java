// Stand-in for NeoForge (the host, not served here): LivingDamageEvent.
package net.neoforged.neoforge.event.entity.living;

public abstract class LivingDamageEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {
    public static class Pre extends net.neoforged.neoforge.event.entity.living.LivingDamageEvent {
    }
    public static class Post extends net.neoforged.neoforge.event.entity.living.LivingDamageEvent {
    }
}

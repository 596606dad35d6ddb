// Stand-in for NeoForge (the host, not served here): LivingDeathEvent.
package net.neoforged.neoforge.event.entity.living;

public class LivingDeathEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
}

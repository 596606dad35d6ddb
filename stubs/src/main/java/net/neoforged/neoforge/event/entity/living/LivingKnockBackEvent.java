// Stand-in for NeoForge (the host, not served here): LivingKnockBackEvent.
package net.neoforged.neoforge.event.entity.living;

public class LivingKnockBackEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
}

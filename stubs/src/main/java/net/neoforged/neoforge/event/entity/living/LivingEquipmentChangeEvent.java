// Stand-in for NeoForge (the host, not served here): LivingEquipmentChangeEvent.
package net.neoforged.neoforge.event.entity.living;

public class LivingEquipmentChangeEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {
}

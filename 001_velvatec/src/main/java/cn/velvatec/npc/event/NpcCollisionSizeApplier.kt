/*
 * Resizes the collision box of blank NPCs so that it matches each NPC's own collision width and
 * height.
 */
package cn.velvatec.npc.event

import cn.velvatec.npc.entity.BlankNpcEntity

import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityEvent

object NpcCollisionSizeApplier {
    /**
     * Highest priority runs this ahead of normal-priority listeners, which then see the adjusted
     * size.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onEntitySize(event: EntityEvent.Size) {
        val npc = event.entity as? BlankNpcEntity ?: return
        val baseSize = event.newSize
        val scaledWidth = npc.getCollisionWidth()
        val scaledHeight = npc.getCollisionHeight()
        // Non-positive sizes are skipped because they would divide by zero or give an empty box.
        if (baseSize.width <= 0.0f || baseSize.height <= 0.0f || scaledWidth <= 0.0f || scaledHeight <= 0.0f) return

        // Per-axis factors turn the base size into the NPC's size: base 0.6x1.8 with collision
        // 1.2x0.9 scales by 2 and 0.5.
        event.newSize = baseSize.scale(
            scaledWidth / baseSize.width,
            scaledHeight / baseSize.height,
        )
    }
}

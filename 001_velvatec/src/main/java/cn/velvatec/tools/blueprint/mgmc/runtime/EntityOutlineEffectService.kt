package cn.velvatec.tools.blueprint.mgmc.runtime

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.world.entity.Entity
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent

/**
 * Outlines entities for a number of ticks on behalf of an owner (the blueprint's outline nodes),
 * through the entity's glowing flag. When the outline ends the flag goes back to what it was
 * before, unless the removal is forced, which always switches it off.
 */
object EntityOutlineEffectService {
    private class OutlineState(
        val ownerId: UUID?,
        var remainingTicks: Int,
        val previousGlowing: Boolean,
    )

    /**
     * Keyed by the entity object; every way out of the map restores or clears the glow.
     */
    private val outlined = ConcurrentHashMap<Entity, OutlineState>()

    /** Outlines each target; a target already outlined gets the new outline. Returns how many. */
    @JvmStatic
    fun add(targets: List<Entity>, owner: Entity?, color: Int, durationTicks: Int, effectType: String?): Int {
        /**
         * A zero or negative duration outlines nothing.
         */
        if (durationTicks <= 0) return 0
        var count = 0
        for (target in targets) {
            if (target.isRemoved || target.level().isClientSide) continue
            // A repeated outline keeps the glow from before the first one, so the final restore
            // puts that back.
            val previousGlowing = outlined[target]?.previousGlowing ?: target.hasGlowingTag()
            outlined[target] = OutlineState(
                ownerId = owner?.uuid,
                remainingTicks = durationTicks,
                previousGlowing = previousGlowing,
            )
            target.setGlowingTag(true)
            count++
        }
        return count
    }

    /** Ends the outlines placed by this owner. Returns how many ended. */
    @JvmStatic
    fun clearByOwner(owner: Entity?, forceClear: Boolean): Int {
        val ownerId = owner?.uuid ?: return 0
        return remove(outlined.entries.filter { it.value.ownerId == ownerId }.map { it.key }, forceClear)
    }

    /** Ends the outlines of these targets. Returns how many ended. */
    @JvmStatic
    fun remove(targets: List<Entity>, forceClear: Boolean): Int {
        var count = 0
        for (target in targets) {
            val state = outlined.remove(target)
            if (state == null) {
                // Forcing also clears a glow that this service did not place.
                if (forceClear && target.hasGlowingTag()) {
                    target.setGlowingTag(false)
                    count++
                }
                continue
            }
            // A forced removal switches the glow off; otherwise it returns to its earlier value.
            target.setGlowingTag(!forceClear && state.previousGlowing)
            count++
        }
        return count
    }

    @SubscribeEvent
    fun onEntityTick(event: EntityTickEvent.Post) {
        val entity = event.entity
        val state = outlined[entity] ?: return
        // The decrement happens before the test: with durationTicks 3 the outline ends in the
        // post-tick of the third tick, and 1 ends after the first tick.
        if (--state.remainingTicks <= 0) {
            outlined.remove(entity)
            entity.setGlowingTag(state.previousGlowing)
        }
    }

    @SubscribeEvent
    fun onEntityLeave(event: EntityLeaveLevelEvent) {
        val entity = event.entity
        // Leaving the level restores the glow rather than letting the entry linger.
        outlined.remove(entity)?.let { entity.setGlowingTag(it.previousGlowing) }
    }
}

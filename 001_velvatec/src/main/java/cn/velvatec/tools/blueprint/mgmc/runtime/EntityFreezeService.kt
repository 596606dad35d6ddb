package cn.velvatec.tools.blueprint.mgmc.runtime

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.Mob
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent

/**
 * Freezes entities for a number of ticks on behalf of an owner (the blueprint's freeze nodes):
 * the entity is held at the position it had when frozen, its AI and gravity optionally switched
 * off. When the freeze ends, what it switched off is restored to the state it had before.
 */
object EntityFreezeService {
    private class FreezeState(
        val ownerId: UUID?,
        var remainingTicks: Int,
        val anchor: Vec3,
        val lockPosition: Boolean,
        val disableAi: Boolean,
        val disableGravity: Boolean,
        val previousNoAi: Boolean,
        val previousNoGravity: Boolean,
    )

    /**
     * Keyed by the entity object itself. An entry leaves the map through clear, expiry or the
     * entity leaving its level, and each of these runs restore.
     */
    private val frozen = ConcurrentHashMap<Entity, FreezeState>()

    /** Freezes each target; a target already frozen is frozen anew. Returns how many were frozen. */
    @JvmStatic
    fun apply(
        targets: List<Entity>,
        owner: Entity?,
        durationTicks: Int,
        lockPosition: Boolean,
        disableAi: Boolean,
        disableGravity: Boolean,
    ): Int {
        /**
         * A zero or negative duration freezes nothing and returns 0.
         */
        if (durationTicks <= 0) return 0
        var count = 0
        for (target in targets) {
            // Removed and client-side entities are skipped and are not counted.
            if (target.isRemoved || target.level().isClientSide) continue
            // Re-freezing keeps the original pre-freeze flags, so the final restore is right.
            val previous = frozen.remove(target)?.also { restore(target, it) }
            val mob = target as? Mob
            // Only mobs have their AI switched, so other entities store disableAi as false and
            // restore leaves their AI flag alone.
            val state = FreezeState(
                ownerId = owner?.uuid,
                remainingTicks = durationTicks,
                anchor = target.position(),
                lockPosition = lockPosition,
                disableAi = disableAi && mob != null,
                disableGravity = disableGravity,
                previousNoAi = previous?.previousNoAi ?: (mob?.isNoAi ?: false),
                previousNoGravity = previous?.previousNoGravity ?: target.isNoGravity,
            )
            if (state.disableAi) mob?.isNoAi = true
            if (disableGravity) target.isNoGravity = true
            // Zeroed now so the entity does not drift before its first tick.
            if (lockPosition) target.setDeltaMovement(Vec3.ZERO)
            frozen[target] = state
            count++
        }
        return count
    }

    /** Ends the freezes placed by this owner. Returns how many ended. */
    @JvmStatic
    fun clearByOwner(owner: Entity?): Int {
        // A freeze placed with no owner has a null owner id and is never ended here.
        val ownerId = owner?.uuid ?: return 0
        return clear(frozen.entries.filter { it.value.ownerId == ownerId }.map { it.key })
    }

    /** Ends the freezes of these targets. Returns how many ended. */
    @JvmStatic
    fun clear(targets: List<Entity>): Int {
        var count = 0
        for (target in targets) {
            val state = frozen.remove(target) ?: continue
            restore(target, state)
            count++
        }
        return count
    }

    @SubscribeEvent
    fun onEntityTick(event: EntityTickEvent.Pre) {
        val entity = event.entity
        val state = frozen[entity] ?: return
        // The decrement happens after the test: with durationTicks 3 the entity is held on three
        // ticks and released on the fourth.
        if (state.remainingTicks-- <= 0) {
            frozen.remove(entity)
            restore(entity, state)
            return
        }
        if (state.lockPosition) {
            entity.setDeltaMovement(Vec3.ZERO)
            // The position goes back to the anchor every tick, which undoes any movement since the
            // last tick.
            entity.teleportTo(state.anchor.x, state.anchor.y, state.anchor.z)
        }
    }

    @SubscribeEvent
    fun onEntityLeave(event: EntityLeaveLevelEvent) {
        val entity = event.entity
        // An entity that unloads or is removed gets its flags back before its entry is dropped.
        frozen.remove(entity)?.let { restore(entity, it) }
    }

    /**
     * Only flags this freeze switched are written back; the others keep whatever was set
     * meanwhile.
     */
    private fun restore(entity: Entity, state: FreezeState) {
        if (state.disableAi) (entity as? Mob)?.isNoAi = state.previousNoAi
        if (state.disableGravity) entity.isNoGravity = state.previousNoGravity
    }
}

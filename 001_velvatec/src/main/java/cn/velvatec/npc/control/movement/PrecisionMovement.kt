package cn.velvatec.npc.control.movement

import cn.velvatec.npc.network.movement.S2CStartPrecisionMovementPayload
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.MoverType
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Moves an entity by an exact offset over a set time. The server runs its movements each server
 * tick and sends them to the tracking clients, which run their own copy each client tick so the
 * motion looks smooth there too.
 *
 * mode picks the easing: "linear" (also any unknown name), "ease_in", "ease_out" or
 * "ease_in_out". preserveY drops the vertical part of the offset; checkCollision moves through
 * the entity's collision instead of placing it; without applyGravity the entity's own vertical
 * motion is held at zero while it moves.
 */
object PrecisionMovement {
    /**
     * Holds only the total offset and what has been applied. Position is derived from elapsed time
     * on each step.
     */
    private class Movement(
        val offset: Vec3,
        val durationMillis: Int,
        val mode: String,
        val checkCollision: Boolean,
        val applyGravity: Boolean,
        val startedAt: Long,
    ) {
        /** The part of the offset already applied. */
        var applied: Vec3 = Vec3.ZERO
    }

    /**
     * Server entries are keyed by entity. Client entries are keyed by id and resolved through the
     * lookup on every tick.
     */
    private val serverMovements = ConcurrentHashMap<Entity, Movement>()
    private val clientMovements = ConcurrentHashMap<Int, Movement>()

    /**
     * Server side: starts a movement and sends it to the clients tracking the entity. A new
     * movement replaces one still running.
     */
    @JvmStatic
    fun startMovement(
        entity: Entity,
        dx: Double,
        dy: Double,
        dz: Double,
        durationMillis: Int,
        mode: String,
        preserveY: Boolean,
        checkCollision: Boolean,
        applyGravity: Boolean,
    ) {
        // Replacing a running movement keeps the part it already applied; the new offset starts
        // from there.
        serverMovements[entity] = movement(dx, dy, dz, durationMillis, mode, preserveY, checkCollision, applyGravity)
        PacketDistributor.sendToPlayersTrackingEntity(
            entity,
            S2CStartPrecisionMovementPayload(entity.id, dx, dy, dz, durationMillis, mode, preserveY, checkCollision, applyGravity),
        )
    }

    /** Client side: starts the client copy of a movement the server sent. */
    @JvmStatic
    fun startClientMovement(
        entity: Entity,
        dx: Double,
        dy: Double,
        dz: Double,
        durationMillis: Int,
        mode: String,
        preserveY: Boolean,
        checkCollision: Boolean,
        applyGravity: Boolean,
    ) {
        clientMovements[entity.id] = movement(dx, dy, dz, durationMillis, mode, preserveY, checkCollision, applyGravity)
    }

    /** Advances the server movements of entities in this level; finished ones are dropped. */
    @JvmStatic
    fun updateMovements(level: ServerLevel) {
        // Wall-clock time, so progress follows real time rather than ticks; a slow tick moves
        // further in one step.
        val now = System.currentTimeMillis()
        serverMovements.entries.removeIf { (entity, movement) ->
            when {
                // Removed entities are dropped. Entities in another level are kept for that
                // level's update.
                entity.isRemoved -> true
                entity.level() !== level -> false
                else -> step(entity, movement, now)
            }
        }
    }

    /** Advances the client movements, resolving each entity by id in the current level. */
    @JvmStatic
    fun updateClientMovements(lookup: (Int) -> Entity?) {
        val now = System.currentTimeMillis()
        clientMovements.entries.removeIf { (id, movement) ->
            val entity = lookup(id) ?: return@removeIf true
            entity.isRemoved || step(entity, movement, now)
        }
    }

    /**
     * Drops only the server movement; clientMovements is untouched.
     */
    @JvmStatic
    fun stopMovement(entity: Entity) {
        serverMovements.remove(entity)
    }

    @JvmStatic
    fun clearAllMovements() {
        // Server movements only; clearClientMovements empties the client map.
        serverMovements.clear()
    }

    @JvmStatic
    fun clearClientMovements() {
        clientMovements.clear()
    }

    private fun movement(
        dx: Double,
        dy: Double,
        dz: Double,
        durationMillis: Int,
        mode: String,
        preserveY: Boolean,
        checkCollision: Boolean,
        applyGravity: Boolean,
    ) = Movement(
        offset = Vec3(dx, if (preserveY) 0.0 else dy, dz),
        durationMillis = durationMillis.coerceAtLeast(1),
        mode = mode,
        checkCollision = checkCollision,
        applyGravity = applyGravity,
        startedAt = System.currentTimeMillis(),
    )

    /**
     * Moves the entity to where the eased progress puts it and returns true once the whole offset
     * is applied.
     */
    private fun step(entity: Entity, movement: Movement, now: Long): Boolean {
        // For example, 250 ms into a 1000 ms movement gives 0.25.
        val progress = ((now - movement.startedAt).toDouble() / movement.durationMillis).coerceIn(0.0, 1.0)
        // With ease_in at 0.25 the factor is 0.0625, so an offset of (4, 0, 0) targets (0.25, 0,
        // 0).
        val target = movement.offset.scale(ease(movement.mode, progress))
        // Only the increment since the last step is applied, so the steps add up to the whole
        // offset.
        val delta = target.subtract(movement.applied)
        if (delta.lengthSqr() > 0.0) {
            if (movement.checkCollision) {
                entity.move(MoverType.SELF, delta)
            } else {
                entity.setPos(entity.x + delta.x, entity.y + delta.y, entity.z + delta.z)
            }
            // Set to the target even when collision stopped part of the move, so a blocked
            // distance is not retried later.
            movement.applied = target
        }
        if (!movement.applyGravity) {
            // Applied on every step, including steps where the position did not change.
            entity.deltaMovement = entity.deltaMovement.multiply(1.0, 0.0, 1.0)
        }
        // Reports done only after the step at full progress, so the last part of the offset is
        // applied first.
        return progress >= 1.0
    }

    /**
     * The mode name is matched case-insensitively.
     */
    private fun ease(mode: String, t: Double): Double = when (mode.lowercase()) {
        "ease_in" -> t * t
        "ease_out" -> 1.0 - (1.0 - t) * (1.0 - t)
        "ease_in_out" -> if (t < 0.5) 2.0 * t * t else 1.0 - 2.0 * (1.0 - t) * (1.0 - t)
        else -> t
    }
}

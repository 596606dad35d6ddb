package cn.velvatec.npc.camera

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player

/**
 * Accepts a switch when none was accepted yet, when the tick went backwards, or when at least the
 * cooldown has passed; cooldowns below 1 are treated as 1, so the same tick never accepts twice.
 */
internal fun canAcceptTargetSwitch(
    lastAcceptedTick: Long?,
    currentTick: Long,
    cooldownTicks: Long = 2L
): Boolean {
    return lastAcceptedTick == null ||
        currentTick < lastAcceptedTick ||
        currentTick - lastAcceptedTick >= cooldownTicks.coerceAtLeast(1L)
}

/**
 * Returns the candidate reached by the smallest turn from the current lock direction
 * towards the requested side, measured in the XZ plane.
 * Candidates without a usable direction are skipped.
 * Ties fall back to closer distance and stable entity id ordering.
 */
internal fun selectDirectionalTargetId(
    currentDeltaX: Double,
    currentDeltaZ: Double,
    candidates: List<TargetLockDirectionCandidate>,
    direction: TargetLockSwitchDirection
): Int? {
    val currentLengthSquared = currentDeltaX * currentDeltaX + currentDeltaZ * currentDeltaZ
    // A near-zero current direction has no angle to turn from, so no target is chosen.
    if (currentLengthSquared <= 1.0e-9) return null
    val fullTurn = 2.0 * Math.PI

    return candidates
        .asSequence()
        .filter { candidate ->
            candidate.deltaX * candidate.deltaX + candidate.deltaZ * candidate.deltaZ > 1.0e-9
        }
        .map { candidate ->
            val rawSignedTurn = Math.atan2(
                currentDeltaX * candidate.deltaZ - currentDeltaZ * candidate.deltaX,
                currentDeltaX * candidate.deltaX + currentDeltaZ * candidate.deltaZ
            )
            // atan2 of cross over dot gives the signed turn; positive is one way round, so RIGHT
            // negates it.
            val turn = when (direction) {
                TargetLockSwitchDirection.LEFT -> rawSignedTurn
                TargetLockSwitchDirection.RIGHT -> -rawSignedTurn
            }
            var normalizedTurn = turn
            // Turns at or below zero, including the current target itself, are pushed up by a full
            // turn, so a candidate straight ahead ranks last, not first.
            while (normalizedTurn <= 1.0e-6) normalizedTurn += fullTurn
            candidate to normalizedTurn
        }
        .minWithOrNull(
            compareBy<Pair<TargetLockDirectionCandidate, Double>> { it.second }
                .thenBy { it.first.distanceSquared }
                .thenBy { it.first.entityId }
        )
        ?.first
        ?.entityId
}

/**
 * Server side of a player's target lock. The lock itself lives in the player's camera control
 * state (CameraControlService), which also carries it to the client camera; this object picks
 * targets, switches between them and checks the lock is still usable.
 */
object PlayerTargetLockControl {
    private val lastSwitchTicks = ConcurrentHashMap<UUID, Long>()

    /**
     * The locked target while it is alive, in the player's level and within the lock distance;
     * otherwise null.
     */
    @JvmStatic
    fun getLockedTarget(player: Player): LivingEntity? {
        val state = CameraControlService.cachedState(player.id) ?: return null
        if (!state.targetLocked || state.targetEntityId < 0) return null
        val target = player.level().getEntity(state.targetEntityId) as? LivingEntity ?: return null
        if (target === player || !target.isAlive || target.isRemoved) return null
        if (state.maxDistance > 0.0 && player.distanceToSqr(target) > state.maxDistance * state.maxDistance) return null
        return target
    }

    @JvmStatic
    fun hasActiveLock(player: Player): Boolean = getLockedTarget(player) != null

    /** Locks the nearest living entity within radius; false when there is none. */
    @JvmStatic
    fun lockNearest(player: Player, radius: Double): Boolean {
        val target = candidates(player, radius).minByOrNull { player.distanceToSqr(it) } ?: return false
        return CameraControlService.lockTarget(player, target, radius)
    }

    @JvmStatic
    fun unlock(player: Player): Boolean {
        lastSwitchTicks.remove(player.uuid)
        return CameraControlService.unlockTarget(player)
    }

    /**
     * Moves the lock to the next target on the requested side, by the smallest turn from the
     * current target. Switches closer together than the cooldown are ignored.
     */
    @JvmStatic
    internal fun switchTarget(player: ServerPlayer, direction: TargetLockSwitchDirection): Boolean {
        val current = getLockedTarget(player) ?: return false
        val state = CameraControlService.cachedState(player.id) ?: return false
        val tick = player.level().gameTime
        if (!canAcceptTargetSwitch(lastSwitchTicks[player.uuid], tick)) return false
        val radius = state.maxDistance.takeIf { it > 0.0 } ?: return false
        val others = candidates(player, radius).filter { it !== current }
        val nextId = selectDirectionalTargetId(
            current.x - player.x,
            current.z - player.z,
            others.map { TargetLockDirectionCandidate(it.id, it.x - player.x, it.z - player.z, player.distanceToSqr(it)) },
            direction,
        ) ?: return false
        val next = others.firstOrNull { it.id == nextId } ?: return false
        lastSwitchTicks[player.uuid] = tick
        return CameraControlService.lockTarget(player, next, radius)
    }

    private fun candidates(player: Player, radius: Double): List<LivingEntity> =
        player.level().getEntitiesOfClass(LivingEntity::class.java, player.boundingBox.inflate(radius)) { entity ->
            entity !== player && entity.isAlive && !entity.isRemoved && !entity.isSpectator &&
                player.distanceToSqr(entity) <= radius * radius
        }
}

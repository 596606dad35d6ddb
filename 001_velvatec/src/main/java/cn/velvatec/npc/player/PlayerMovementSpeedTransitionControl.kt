/*
 * Keeps per-player speed multipliers that ramp linearly over game ticks, and applies their product
 * to horizontal travel input and horizontal velocity. setTransition records a transition locally
 * and, on the server, sends the same sanitized values to that player's client. setLocalTransition
 * stores a transition without sending anything, and the id "__clear_all__" wipes the player's
 * state instead. Each scaleTravel call recomputes the combined multiplier, drops finished neutral
 * transitions, and rescales velocity from the last applied multiplier. Both maps are concurrent
 * and keyed by player UUID, and clear empties both.
 */
package cn.velvatec.npc.player

import cn.velvatec.npc.network.state_tree.S2CSetPlayerMovementSpeedTransitionPayload
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.roundToInt
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.PacketDistributor

object PlayerMovementSpeedTransitionControl {
    private const val DEFAULT_ID = "default"
    /**
     * Passing this id to setLocalTransition clears all state instead of storing a transition;
     * clear sends it with neutral values.
     */
    private const val CLEAR_ALL_ID = "__clear_all__"
    /**
     * Every stored multiplier and the combined product are clamped to this range.
     */
    private const val MIN_MULTIPLIER = 0.0
    private const val MAX_MULTIPLIER = 4.0

    /**
     * startTick is the local game time when the transition was recorded, so server and client each
     * count from their own clock.
     */
    private data class Transition(
        val id: String,
        val startMultiplier: Double,
        val endMultiplier: Double,
        val startTick: Long,
        val durationTicks: Int,
    )

    /**
     * The inner key is the normalized id, so reusing an id replaces that transition, while
     * different ids stack multiplicatively.
     */
    private val transitions = ConcurrentHashMap<UUID, ConcurrentHashMap<String, Transition>>()
    /**
     * Holds the multiplier last applied to velocity; a missing entry means 1.0.
     */
    private val horizontalVelocityMultipliers = ConcurrentHashMap<UUID, Double>()

    @JvmStatic
    fun setTransition(
        player: Player?,
        id: String?,
        startMultiplier: Double,
        endMultiplier: Double,
        durationSeconds: Double,
    ): Boolean {
        if (player == null) return false

        val normalizedId = normalizeId(id)
        val start = sanitizeMultiplier(startMultiplier)
        val end = sanitizeMultiplier(endMultiplier)
        /**
         * For example, 1.5 seconds becomes 30 ticks.
         */
        val durationTicks = secondsToTicks(durationSeconds)

        setLocalTransition(player, normalizedId, start, end, durationTicks)

        if (!player.level().isClientSide && player is ServerPlayer) {
            PacketDistributor.sendToPlayer(
                player,
                S2CSetPlayerMovementSpeedTransitionPayload(
                    normalizedId,
                    start,
                    end,
                    durationTicks,
                ),
            )
        }
        return true
    }

    @JvmStatic
    fun setLocalTransition(
        player: Player?,
        id: String?,
        startMultiplier: Double,
        endMultiplier: Double,
        durationTicks: Int,
    ): Boolean {
        if (player == null) return false

        val normalizedId = normalizeId(id)
        // Clears both maps without sending a packet.
        if (normalizedId == CLEAR_ALL_ID) {
            clear(player, false)
            return true
        }

        val transition = Transition(
            normalizedId,
            sanitizeMultiplier(startMultiplier),
            sanitizeMultiplier(endMultiplier),
            player.level().gameTime,
            durationTicks.coerceAtLeast(0),
        )
        transitions.computeIfAbsent(player.uuid) { ConcurrentHashMap() }[normalizedId] = transition
        return true
    }

    @JvmStatic
    fun currentMultiplier(player: Player?): Double {
        if (player == null) return 1.0
        val active = transitions[player.uuid] ?: return 1.0
        val now = player.level().gameTime
        var multiplier = 1.0

        // Each entry is visited once to multiply in its current value. A transition is removed
        // only once it has finished at about 1.0, since it no longer changes the product; finished
        // transitions ending elsewhere stay and keep holding that speed.
        active.entries.removeIf { (_, transition) ->
            multiplier *= valueAt(transition, now)
            isFinished(transition, now) && nearlyDefault(transition.endMultiplier)
        }
        if (active.isEmpty()) {
            transitions.remove(player.uuid)
        }

        // The product can leave the range, for example 4.0 × 4.0 = 16.0, which is clamped to 4.0.
        return multiplier.coerceIn(MIN_MULTIPLIER, MAX_MULTIPLIER)
    }

    @JvmStatic
    fun scaleTravel(player: Player?, travelVector: Vec3): Vec3 {
        val multiplier = currentMultiplier(player)
        // This runs even when the multiplier is 1.0, so ending a slowdown scales existing velocity
        // back up.
        applyHorizontalVelocityMultiplier(player, multiplier)
        // The vertical component is never scaled.
        if (multiplier == 1.0) return travelVector
        return Vec3(
            travelVector.x * multiplier,
            travelVector.y,
            travelVector.z * multiplier,
        )
    }

    @JvmStatic
    fun clear(player: Player?) {
        clear(player, true)
    }

    fun clear(player: Player?, syncClient: Boolean) {
        if (player == null) return
        transitions.remove(player.uuid)
        horizontalVelocityMultipliers.remove(player.uuid)
        // Only the one-argument clear sends the clear id to the client.
        if (syncClient && !player.level().isClientSide && player is ServerPlayer) {
            PacketDistributor.sendToPlayer(
                player,
                S2CSetPlayerMovementSpeedTransitionPayload(CLEAR_ALL_ID, 1.0, 1.0, 0),
            )
        }
    }

    private fun valueAt(transition: Transition, nowTick: Long): Double {
        // A zero duration yields the end value immediately.
        if (transition.durationTicks <= 0) return transition.endMultiplier
        // For example, a transition from 1.0 to 0.5 over 20 ticks gives progress 0.5 after 10
        // ticks, so the value is 0.75.
        val progress = ((nowTick - transition.startTick).toDouble() / transition.durationTicks)
            .coerceIn(0.0, 1.0)
        return transition.startMultiplier +
            (transition.endMultiplier - transition.startMultiplier) * progress
    }

    private fun isFinished(transition: Transition, nowTick: Long): Boolean =
        transition.durationTicks <= 0 || nowTick - transition.startTick >= transition.durationTicks

    private fun normalizeId(id: String?): String = id?.trim()?.takeIf(String::isNotBlank) ?: DEFAULT_ID

    private fun sanitizeMultiplier(value: Double): Double =
        if (value.isFinite()) value.coerceIn(MIN_MULTIPLIER, MAX_MULTIPLIER) else 1.0

    private fun secondsToTicks(seconds: Double): Int =
        if (!seconds.isFinite() || seconds <= 0.0) 0 else (seconds * 20.0).roundToInt().coerceAtLeast(0)

    // Rescales the current horizontal velocity from the previously applied multiplier to the new one.
    private fun applyHorizontalVelocityMultiplier(player: Player?, multiplier: Double) {
        if (player == null) return
        val playerId = player.uuid
        val previous = horizontalVelocityMultipliers[playerId] ?: 1.0
        if (!nearlySame(previous, multiplier)) {
            val delta = player.deltaMovement
            // Near-still horizontal motion is left alone, but the stored multiplier below is still
            // updated.
            if (abs(delta.x) > 1.0E-8 || abs(delta.z) > 1.0E-8) {
                // Divides out the previous multiplier to recover the unscaled velocity. For
                // example, x = 0.2 under 0.5 gives a base of 0.4, which becomes 0.4 at 1.0. A
                // previous multiplier near zero gives a base of zero.
                val baseX = if (abs(previous) > 1.0E-6) delta.x / previous else 0.0
                val baseZ = if (abs(previous) > 1.0E-6) delta.z / previous else 0.0
                val next = Vec3(
                    baseX * multiplier,
                    delta.y,
                    baseZ * multiplier,
                )
                if (delta.distanceToSqr(next) > 1.0E-12) {
                    player.deltaMovement = next
                    // Flags the entity as having had its velocity changed.
                    player.hasImpulse = true
                }
            }
        }
        // Neutral values are removed, so the map only holds players whose velocity is currently
        // scaled.
        if (nearlyDefault(multiplier)) {
            horizontalVelocityMultipliers.remove(playerId)
        } else {
            horizontalVelocityMultipliers[playerId] = multiplier
        }
    }

    private fun nearlyDefault(value: Double): Boolean = abs(value - 1.0) <= 1.0E-6

    private fun nearlySame(a: Double, b: Double): Boolean = abs(a - b) <= 1.0E-6
}

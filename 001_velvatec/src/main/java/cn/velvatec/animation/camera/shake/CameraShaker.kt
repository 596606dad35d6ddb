package cn.velvatec.animation.camera.shake

import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.neoforged.neoforge.network.PacketDistributor
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sin

/**
 * Camera shakes: the server sends them to a player's client, the client keeps the running ones
 * and samples their summed angle offset each frame.
 */
class CameraShaker {
    /** Angle offsets in degrees added to the camera. */
    data class CameraOffset(val yaw: Float, val pitch: Float, val roll: Float)

    /**
     * ageTicks counts ticks since the shake was accepted. The shake is removed once ageTicks
     * reaches durationTicks.
     */
    private class Shake(
        val durationTicks: Int,
        val strength: Float,
        val frequency: Float,
        val directionMask: Int,
        var ageTicks: Int = 0,
    )

    /**
     * Keyed by runtime id, so a start with an existing id replaces that shake. The concurrent map
     * lets tick and sampling iterate while accept changes entries.
     */
    private val shakes = ConcurrentHashMap<String, Shake>()

    /** Sends a shake to [owner]'s client; does nothing for entities that are not server players. */
    fun shakeToClient(
        owner: LivingEntity,
        durationTicks: Int,
        strength: Float,
        frequency: Float,
        directionMask: Int,
        runtimeId: UUID,
    ) {
        val player = owner as? ServerPlayer ?: return
        /**
         * Duration is raised to at least 1 tick, so the fade in sampleCameraOffset never divides
         * by zero.
         */
        PacketDistributor.sendToPlayer(
            player,
            CameraShakePayload(runtimeId.toString(), false, durationTicks.coerceAtLeast(1), strength, frequency, directionMask),
        )
    }

    fun stopShakeToClient(owner: LivingEntity, runtimeId: UUID) {
        val player = owner as? ServerPlayer ?: return
        PacketDistributor.sendToPlayer(player, CameraShakePayload(runtimeId.toString(), true, 0, 0f, 0f, 0))
    }

    /** Client side: starts or stops the shake a payload names. */
    fun accept(payload: CameraShakePayload) {
        if (payload.stop) {
            shakes.remove(payload.runtimeId)
        } else {
            shakes[payload.runtimeId] = Shake(payload.durationTicks, payload.strength, payload.frequency, payload.directionMask)
        }
    }

    /** Client side, once a tick: ages the shakes and drops finished ones. */
    fun tick() {
        // Ageing comes before removal. A 1-tick shake is removed on its first tick, so it is only
        // sampled before that tick.
        shakes.values.forEach { it.ageTicks++ }
        shakes.values.removeIf { it.ageTicks >= it.durationTicks }
    }

    fun clear() {
        shakes.clear()
    }

    /**
     * The summed offset of the running shakes at [partialTick]. Each shake swings at its frequency
     * (cycles per second) with an amplitude of its strength in degrees, fading linearly to zero
     * over its duration.
     */
    fun sampleCameraOffset(entity: Entity, partialTick: Float): CameraOffset {
        var yaw = 0f
        var pitch = 0f
        var roll = 0f
        shakes.values.forEach { shake ->
            val age = shake.ageTicks + partialTick
            // Example: a 20-tick shake at age 5.5 fades to 1 - 5.5/20 = 0.725.
            val fade = (1f - age / shake.durationTicks).coerceIn(0f, 1f)
            // Ticks become seconds at 20 per second, then cycles become radians. At 2 Hz, 10 ticks
            // is 0.5 s, one cycle, 2π.
            val phase = age / 20f * shake.frequency * (2f * Math.PI.toFloat())
            val amplitude = shake.strength * fade
            if (shake.directionMask and CameraShakeDirection.YAW != 0) yaw += amplitude * sin(phase)
            // Pitch and roll use other rates and offsets so the axes do not move in step. Roll
            // also swings at half the amplitude.
            if (shake.directionMask and CameraShakeDirection.PITCH != 0) pitch += amplitude * sin(phase * 1.3f + 1.7f)
            if (shake.directionMask and CameraShakeDirection.ROLL != 0) roll += amplitude * 0.5f * sin(phase * 0.7f + 0.9f)
        }
        return CameraOffset(yaw, pitch, roll)
    }
}

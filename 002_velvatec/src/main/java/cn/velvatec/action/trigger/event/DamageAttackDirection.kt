/*
 * Classifies a hit's horizontal origin relative to the victim's body facing as front, back, left
 * or right, or returns null when no direction can be found.
 */
package cn.velvatec.action.trigger.event

import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.LivingEntity
import kotlin.math.cos
import kotlin.math.sin

object DamageAttackDirection {
    val values: List<String> = listOf("front", "back", "left", "right")

    fun resolve(victim: LivingEntity, source: DamageSource): String? {
        // The causing entity's position is preferred, with the source position as the next choice;
        // with neither, the result is null.
        val position = source.entity?.position() ?: source.sourcePosition ?: return null
        return resolve(
            bodyYaw = victim.yBodyRot.toDouble(),
            dx = position.x - victim.x,
            dz = position.z - victim.z
        )
    }

    fun resolve(bodyYaw: Double, dx: Double, dz: Double): String? {
        // Non-finite input is rejected, as are origins within 1e-6 blocks horizontally, where no
        // direction is defined.
        if (!bodyYaw.isFinite() || !dx.isFinite() || !dz.isFinite() || dx * dx + dz * dz < 1.0e-12) {
            return null
        }

        val yaw = Math.toRadians(bodyYaw)
        // The offset is projected onto the body's forward axis (-sin, cos) and left axis (cos,
        // sin); for example, yaw 0 with dx=1, dz=0 gives forward 0 and left 1, which yields
        // "left".
        val forward = -sin(yaw) * dx + cos(yaw) * dz
        val left = cos(yaw) * dx + sin(yaw) * dz

        // Ties go to front or back, so yaw 0 with dx=dz=1 gives forward 1 and left 1, which yields
        // "front".
        return if (kotlin.math.abs(forward) >= kotlin.math.abs(left)) {
            if (forward >= 0.0) "front" else "back"
        } else {
            if (left >= 0.0) "left" else "right"
        }
    }
}

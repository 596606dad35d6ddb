package cn.velvatec.animation.rotation

import net.minecraft.world.entity.LivingEntity

/**
 * Turns the body by the animation's yaw-speed curve ("spark_rotation_yaw_speed", degrees per
 * second) over one update.
 */
class RotationYawSpeedCurveBridge {
    fun apply(entity: LivingEntity, curves: Map<String, Float>, deltaTime: Float) {
        val yawSpeed = curves[YAW_SPEED_CURVE] ?: return
        // A NaN or infinite speed or step would make the body yaw non-finite, so the update is
        // skipped.
        if (!yawSpeed.isFinite() || !deltaTime.isFinite()) return
        RotationBodyYawWriter.write(entity, "rotation_yaw_speed_curve", entity.yBodyRot + yawSpeed * deltaTime)
    }

    private companion object {
        const val YAW_SPEED_CURVE = "spark_rotation_yaw_speed"
    }
}

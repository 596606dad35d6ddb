/*
 * Turns a living owner's body toward a fixed world point, writing the new yaw through the shared
 * body yaw writer each tick. It completes once the yaw is within tolerance, or fails with a
 * timeout if the counter is enabled and runs out.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.animation.rotation.RotationBodyYawWriter
import cn.velvatec.gas.ability.AbilitySpec
import net.minecraft.util.Mth
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

class RotateToTargetTask(
    spec: AbilitySpec<*>,
    private val target: Vec3,
    private val toleranceDegrees: Float = 2.0F,
    private val turnRateDegreesPerTick: Float = 20.0F,
    timeoutTicks: Int = -1,
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(spec, onFinished) {
    /**
     * Only checked after the tolerance test, so a tick that reaches the target completes instead
     * of timing out.
     */
    private val timeout = TimeoutCounter(timeoutTicks)

    override fun tick() {
        val owner = spec.asc.owner as? LivingEntity
        if (owner == null) {
            finish(AbilityTaskResult.cancelled("owner_not_living"))
            return
        }

        // Recomputed every tick from the owner's current position; a target straight along +z
        // gives atan2 90 minus 90, so yaw 0.
        val desiredYaw = yawTo(owner.position(), target)
        // Turns by at most the rate per tick: from 0 toward 90 at 20, yaw goes 20, 40, 60, 80,
        // then 90, completing on the fifth tick.
        val nextYaw = Mth.approachDegrees(owner.yBodyRot, desiredYaw, turnRateDegreesPerTick)
        // 通过集中 body writer 同时写入 view/body/head 朝向。
        RotationBodyYawWriter.writeBodyViewAndHeadYaw(owner, "gas.rotate_to_target", nextYaw)
        // Compares the yaw just written, not the old one, so completion happens on the tick the
        // target is reached.
        if (Math.abs(Mth.degreesDifference(nextYaw, desiredYaw)) <= toleranceDegrees) {
            finish(AbilityTaskResult.completed(payload = mapOf("yaw" to nextYaw)))
            return
        }
        if (timeout.enabled && timeout.tick()) {
            finish(AbilityTaskResult.timeout())
        }
    }

    /**
     * The yaw, in the game's degrees (0 facing +z, growing clockwise seen from above), that looks
     * from one point toward another over the horizontal plane.
     */
    private fun yawTo(from: Vec3, to: Vec3): Float =
        (Mth.atan2(to.z - from.z, to.x - from.x) * (180.0 / Math.PI)).toFloat() - 90.0F
}

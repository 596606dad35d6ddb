/*
 * Samples the owner's deltaMovement each tick and completes when the change from the previous
 * sample has a length of at least minDelta. It returns the new velocity and cancels if the owner
 * is not living.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * 等待速度向量在相邻两次 tick 之间的变化量达到阈值。
 */
public class WaitVelocityChangeTask(
    spec: AbilitySpec<*>,
    private val minDelta: Double,
    timeoutTicks: Int = -1,
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {
    private val timeout = TimeoutCounter(timeoutTicks)
    private var previous: Vec3? = null

    override fun tick() {
        val e = spec.asc.owner as? LivingEntity ?: run {
            finish(AbilityTaskResult.cancelled("owner_not_living"))
            return
        }
        val current = e.deltaMovement
        val prev = previous
        // The sample is stored before the comparison, so each check spans adjacent ticks and the
        // first tick only sets a baseline. For example, (0,0,0) followed by (0.3,0.4,0) gives a
        // change of 0.5, which finishes when minDelta is 0.5.
        previous = current
        if (prev != null) {
            val d = current.subtract(prev).length()
            if (d >= minDelta) {
                finish(AbilityTaskResult.completed(payload = mapOf("velocity" to current)))
                return
            }
        }
        if (timeout.enabled && timeout.tick()) finish(AbilityTaskResult.timeout())
    }
}

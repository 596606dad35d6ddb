/*
 * Polls the owner every tick and completes once its onGround state equals targetOnGround. It
 * cancels if the owner is not a LivingEntity and reports a timeout when the enabled counter
 * expires.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import net.minecraft.world.entity.LivingEntity

/**
 * 等待 LivingEntity 的 onGround 状态变化到目标。
 */
public class WaitMovementModeChangeTask(
    spec: AbilitySpec<*>,
    private val targetOnGround: Boolean,
    timeoutTicks: Int = -1,
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {
    private val timeout = TimeoutCounter(timeoutTicks)

    override fun tick() {
        val e = spec.asc.owner as? LivingEntity ?: run {
            finish(AbilityTaskResult.cancelled("owner_not_living"))
            return
        }
        if (e.onGround() == targetOnGround) {
            finish(AbilityTaskResult.completed(payload = mapOf("on_ground" to targetOnGround)))
            return
        }
        // The ground check runs first, so a tick where the state already matches completes instead
        // of timing out.
        if (timeout.enabled && timeout.tick()) finish(AbilityTaskResult.timeout())
    }
}

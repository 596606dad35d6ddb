/*
 * Calls onTickAoe with the fixed center and radius once per tick for durationTicks ticks, then
 * completes with the last value it returned.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import net.minecraft.world.phys.Vec3

class SpawnAoeTask(
    spec: AbilitySpec<*>,
    private val center: Vec3,
    private val radius: Double,
    private val durationTicks: Int,
    private val onTickAoe: (Vec3, Double) -> Any? = { _, _ -> null },
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(spec, onFinished) {
    // Negative durations become 0, which activate handles as one immediate call and finish; with
    // 3, tick calls onTickAoe three times and finishes on the third.
    private var remaining: Int = durationTicks.coerceAtLeast(0)
    private var lastPayload: Any? = null

    override fun activate() {
        if (remaining == 0) {
            lastPayload = onTickAoe(center, radius)
            finish(AbilityTaskResult.completed(payload = lastPayload))
        }
    }

    override fun tick() {
        if (remaining <= 0) return
        lastPayload = onTickAoe(center, radius)
        remaining--
        if (remaining <= 0) {
            finish(AbilityTaskResult.completed(payload = lastPayload))
        }
    }
}

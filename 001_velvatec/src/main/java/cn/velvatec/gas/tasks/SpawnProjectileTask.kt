/*
 * Spawns one entity on activation and finishes at once, cancelled as spawn_failed when spawn
 * returns null, otherwise completed with a map whose target_data and entity keys share one
 * EntityTarget.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.target.AbilityTargetData
import net.minecraft.world.entity.Entity

/**
 * 生成投掷物并输出实体目标引用。
 */
class SpawnProjectileTask(
    spec: AbilitySpec<*>,
    private val spawn: () -> Entity?,
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(spec, onFinished) {
    override fun activate() {
        val entity = spawn()
        val result = if (entity == null) {
            AbilityTaskResult.cancelled("spawn_failed")
        } else {
            val target = AbilityTargetData.EntityTarget(entity)
            AbilityTaskResult.completed(
                payload = mapOf(
                    "target_data" to target,
                    "entity" to target,
                ),
            )
        }
        // Both outcomes go through this single finish call.
        finish(result)
    }
}

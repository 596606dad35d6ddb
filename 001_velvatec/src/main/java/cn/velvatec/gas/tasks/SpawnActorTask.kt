/*
 * Runs the spawn lambda once on activation and finishes at once: cancelled as spawn_failed on
 * null, otherwise completed with the entity's target, id and uuid.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.target.AbilityTargetData
import net.minecraft.world.entity.Entity

/**
 * 生成实体，并输出实体目标引用、实体 id 与 uuid。
 */
class SpawnActorTask(
    spec: AbilitySpec<*>,
    private val spawn: () -> Entity?,
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(spec, onFinished) {
    override fun activate() {
        val entity = spawn()
        if (entity == null) {
            finish(AbilityTaskResult.cancelled("spawn_failed"))
            return
        }
        val target = AbilityTargetData.EntityTarget(entity)
        // target_data and entity both hold the same EntityTarget, and uuid is stored in its string
        // form.
        finish(
            AbilityTaskResult.completed(
                payload = mapOf(
                    "target_data" to target,
                    "entity" to target,
                    "entity_id" to entity.id,
                    "uuid" to entity.uuid.toString(),
                ),
            ),
        )
    }
}

/*
 * Traces forward from the living owner through AbilityTargetQueries, passes the targets found
 * through filterTargets, and completes at once with them wrapped as an EntityList.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.target.AbilityTargetData
import cn.velvatec.gas.target.AbilityTargetQueries
import net.minecraft.world.entity.LivingEntity

class TraceHitTargetsTask(
    spec: AbilitySpec<*>,
    private val range: Double,
    private val radius: Double,
    private val maxTargets: Int = Int.MAX_VALUE,
    private val includeOwner: Boolean = false,
    private val filterTargets: (List<AbilityTargetData.EntityTarget>) -> List<AbilityTargetData.EntityTarget> = { it },
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(spec, onFinished) {
    override fun activate() {
        val living = spec.asc.owner as? LivingEntity
        // A non-living owner cancels with owner_not_living, and no trace runs.
        if (living == null) {
            finish(AbilityTaskResult.cancelled("owner_not_living"))
            return
        }
        val targets = AbilityTargetQueries.traceForwardLivingTargets(
            owner = living,
            range = range,
            radius = radius,
            maxTargets = maxTargets,
            includeOwner = includeOwner,
        ).targets
        // filterTargets runs on the query's result, so maxTargets goes to the query and is not
        // applied here; the identity default returns the list unchanged.
        finish(AbilityTaskResult.completed(payload = AbilityTargetData.EntityList(filterTargets(targets))))
    }
}

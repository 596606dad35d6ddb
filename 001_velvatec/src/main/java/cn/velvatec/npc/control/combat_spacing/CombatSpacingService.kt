/*
 * Keeps spacing settings in each entity's attachment data and measures the live spacing between an
 * owner and its resolved target. Setting an attack distance writes local data first, then
 * publishes an update only when a target resolves. On the client, evaluation uses the synced
 * required distance if one matches the current target. Otherwise it combines both entities' attack
 * distances through the resolver.
 */
package cn.velvatec.npc.control.combat_spacing

import cn.velvatec.npc.registry.NpcAttachments
import kotlin.math.hypot
import net.minecraft.world.entity.LivingEntity

/**
 * 对外的集中式间距服务。
 */
object CombatSpacingService {
    /**
     * 获取实体的间距附加数据。
     */
    fun data(entity: LivingEntity): CombatSpacingData = entity.getData(NpcAttachments.COMBAT_SPACING)

    /**
     * 设置本实体的攻击距离。
     *
     * 能解析到目标时发布间距更新；没有目标时只写本端数据。
     */
    fun setAttackDistance(entity: LivingEntity, distance: Double) {
        data(entity).attackDistance = distance
        val target = CombatSpacingTargetResolver.resolveTarget(entity) ?: return

        CombatSpacingNetworkSync.publish(entity, target)
    }

    /**
     * 设置实体是否忽略根运动间距。
     */
    fun setRootMotionSpacingIgnored(entity: LivingEntity, ignored: Boolean) {
        data(entity).ignoreRootMotionSpacing = ignored
    }

    /**
     * 读取并计算两端实时距离状态。
     */
    fun evaluate(
        owner: LivingEntity,
        target: LivingEntity? = CombatSpacingTargetResolver.resolveTarget(owner),
    ): CombatSpacingEvaluation {
        if (target == null) {
            return CombatSpacingEvaluation(CombatSpacingState.DISABLED, Double.NaN, null)
        }

        // The remote snapshot counts only on the client, and only if it was recorded for this same
        // target. On the server, or after a target change, it is ignored.
        val remoteSnapshot = CombatSpacingRemoteState.get(owner.id)?.takeIf {
            owner.level().isClientSide && it.targetEntityId == target.id
        }
        // 客户端优先使用服务端同步的距离，缺失时按本地数据计算
        val requiredDistance = remoteSnapshot?.requiredDistance ?: CombatSpacingResolver.resolveRequiredDistance(
            data(owner).attackDistance,
            data(target).attackDistance,
        )
        // Only X and Z count here. For example, dx 3 and dz 4 give 5, whatever the height
        // difference.
        return CombatSpacingResolver.evaluate(
            currentDistance = hypot(owner.x - target.x, owner.z - target.z),
            requiredDistance = requiredDistance,
        )
    }
}

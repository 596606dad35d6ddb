/*
 * Sends spacing snapshots from the server to clients and does nothing on the client side. publish
 * reads both entities' attack distances, uses the action's distance when one is given or resolves
 * one otherwise, and sends the snapshot. clear and syncCurrent check the owner's current action
 * spacing first. Without a usable target they send a clear snapshot instead.
 */
package cn.velvatec.npc.control.combat_spacing

import cn.velvatec.npc.control.action.ActionWindowGameplayEffectState
import cn.velvatec.npc.network.combat_spacing.S2CCombatSpacingSnapshotPayload
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity
import net.neoforged.neoforge.network.PacketDistributor

/** 距离快照网络同步器 */
object CombatSpacingNetworkSync {
    /** 发送拥有者和目标距离 */
    fun publish(owner: LivingEntity, target: LivingEntity) {
        publish(owner, target, requiredOverride = null)
    }

    /** 发送拥有者和目标距离 可用动作指定的距离覆盖解析结果 */
    private fun publish(owner: LivingEntity, target: LivingEntity, requiredOverride: Double?) {
        if (owner.level().isClientSide) return
        val ownerDistance = CombatSpacingService.data(owner).attackDistance
        val targetDistance = CombatSpacingService.data(target).attackDistance
        val snapshot = CombatSpacingSnapshot(
            ownerEntityId = owner.id,
            targetEntityId = target.id,
            ownerAttackDistance = ownerDistance,
            targetAttackDistance = targetDistance,
            requiredDistance = requiredOverride
                ?: CombatSpacingResolver.resolveRequiredDistance(ownerDistance, targetDistance),
        )
        send(owner, S2CCombatSpacingSnapshotPayload(snapshot))
    }

    /** 清除客户端上的距离快照 动作距离仍有效时改为重新发送动作距离 */
    fun clear(owner: LivingEntity) {
        if (owner.level().isClientSide) return

        val actionSpacing = ActionWindowGameplayEffectState.currentCombatSpacing(owner.uuid)
        // The action's target must still exist as a living, unremoved entity other than the owner,
        // or the snapshot is cleared.
        val actionTarget = actionSpacing?.targetEntityId?.let { targetId ->
            owner.level().getEntity(targetId) as? LivingEntity
        }?.takeIf { target ->
            target !== owner && target.isAlive && !target.isRemoved
        }
        if (actionSpacing != null && actionTarget != null) {
            publish(owner, actionTarget, actionSpacing.requiredDistance)
            return
        }

        sendClear(owner)
    }

    /** 按当前动作状态恢复精确距离快照 */
    fun syncCurrent(owner: LivingEntity) {
        if (owner.level().isClientSide) return
        val actionSpacing = ActionWindowGameplayEffectState.currentCombatSpacing(owner.uuid)
        val target = CombatSpacingTargetResolver.resolveTarget(
            owner,
            actionSpacing?.targetEntityId,
        )
        if (target == null) {
            sendClear(owner)
            return
        }
        publish(
            owner = owner,
            target = target,
            requiredOverride = actionSpacing?.requiredDistance?.takeIf {
                // The action's distance is used only when the resolved target is the action's own
                // target. Otherwise the resolver computes the distance.
                actionSpacing.targetEntityId == target.id
            },
        )
    }

    private fun sendClear(owner: LivingEntity) {
        // A target id of -1 tells receivers to drop the owner's snapshot, and the zero distances
        // carry no meaning.
        send(owner, S2CCombatSpacingSnapshotPayload(CombatSpacingSnapshot(owner.id, -1, 0.0, 0.0, null)))
    }

    private fun send(owner: LivingEntity, payload: S2CCombatSpacingSnapshotPayload) {
        // A player owner receives only its own copy. For any other owner, the snapshot goes to the
        // players tracking it.
        if (owner is ServerPlayer) {
            PacketDistributor.sendToPlayer(owner, payload)
        } else {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(owner, payload)
        }
    }
}

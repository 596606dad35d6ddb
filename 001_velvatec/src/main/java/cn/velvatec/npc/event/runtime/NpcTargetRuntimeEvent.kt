/*
 * Defines the target-tracking events an NPC can emit, from first acquisition through a switch to
 * passive loss or active clearing; onTarget and onTargetAny receive only these subtypes.
 */
package cn.velvatec.npc.event.runtime

import java.util.UUID

import net.minecraft.world.entity.Entity

/**
 * Lost and cleared events carry only a nullable target UUID, while set and changed events hold
 * live Entity references.
 */
sealed class NpcTargetRuntimeEvent(
    override val entityId: UUID
) : NpcRuntimeEvent(entityId) {

    /**
     * 目标被设置（从无到有）
     */
    data class TargetSet(
        val observerId: UUID,
        val target: Entity
    ) : NpcTargetRuntimeEvent(observerId)

    /**
     * 目标变更（从 A 到 B）
     */
    data class TargetChanged(
        val observerId: UUID,
        val oldTarget: Entity?,
        val newTarget: Entity
    ) : NpcTargetRuntimeEvent(observerId)

    /**
     * 目标丢失（被动清除）
     */
    data class TargetLost(
        val observerId: UUID,
        val targetId: UUID?,
        val reason: String
    ) : NpcTargetRuntimeEvent(observerId)

    /**
     * 目标主动清除
     */
    data class TargetCleared(
        val observerId: UUID,
        val targetId: UUID?
    ) : NpcTargetRuntimeEvent(observerId)
}

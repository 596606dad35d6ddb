/*
 * Defines combat events for an NPC runtime; each subtype passes its observerId up as the event's
 * entityId.
 */
package cn.velvatec.npc.event.runtime

import java.util.UUID

import net.minecraft.world.entity.Entity

sealed class NpcCombatRuntimeEvent(
    override val entityId: UUID
) : NpcRuntimeEvent(entityId) {

    /**
     * 攻击准备（即将攻击目标）
     */
    data class AttackPrepare(
        val observerId: UUID,
        val target: Entity,
        val distance: Double
    ) : NpcCombatRuntimeEvent(observerId)
}

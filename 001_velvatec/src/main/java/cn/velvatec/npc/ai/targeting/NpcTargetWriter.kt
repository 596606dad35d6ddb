/*
 * Writes and clears npc.target while keeping the combat-spacing network sync in step.
 * setCurrentTarget picks TargetSet or TargetChanged by comparing with the previous live target.
 * clearCurrentTarget emits no event and leaves that to NpcTargetClearer.
 */
package cn.velvatec.npc.ai.targeting

import cn.velvatec.npc.control.combat_spacing.CombatSpacingNetworkSync
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.event.runtime.NpcRuntimeEvents
import cn.velvatec.npc.event.runtime.NpcTargetRuntimeEvent
import net.minecraft.world.entity.LivingEntity

/**
 * NPC 当前目标写入工具。
 */
object NpcTargetWriter {
    /**
     * 写入 NPC 当前攻击目标。
     */
    fun setCurrentTarget(npc: BlankNpcEntity, target: LivingEntity?): Boolean {
        target ?: return false
        val oldTarget = NpcTargetService.getCurrentTarget(npc)
        val oldTargetId = oldTarget?.uuid

        // Setting the same target again still writes and publishes, but matching UUIDs emit no
        // event.
        npc.target = target
        CombatSpacingNetworkSync.publish(npc, target)
        if (oldTargetId == null) {
            NpcRuntimeEvents.emit(NpcTargetRuntimeEvent.TargetSet(npc.uuid, target))
        } else if (oldTargetId != target.uuid) {
            NpcRuntimeEvents.emit(NpcTargetRuntimeEvent.TargetChanged(npc.uuid, oldTarget, target))
        }
        return true
    }

    /**
     * 清除当前攻击目标。
     */
    fun clearCurrentTarget(npc: BlankNpcEntity): Boolean {
        // Sync is cleared before the field is nulled, and the method always reports true.
        CombatSpacingNetworkSync.clear(npc)
        npc.target = null
        return true
    }
}

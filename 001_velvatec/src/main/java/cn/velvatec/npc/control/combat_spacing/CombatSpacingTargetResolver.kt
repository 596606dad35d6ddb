/*
 * Picks the entity that an owner keeps its spacing against. A bound id takes priority; otherwise
 * the client reads the synced remote record and the server asks a targeting source chosen by owner
 * type. Every path drops the owner itself and dead or removed entities.
 */
package cn.velvatec.npc.control.combat_spacing

import cn.velvatec.npc.ai.targeting.NpcTargetService
import cn.velvatec.npc.camera.PlayerTargetLockControl
import cn.velvatec.npc.entity.BlankNpcEntity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.player.Player

/**
 * 将实体映射到间距目标。
 */
object CombatSpacingTargetResolver {
    /**
     * 解析本次判定中正在选择的实体。
     *
     * 绑定 ID 存在时只解析该实体，不回退到常规目标。
     */
    @JvmOverloads
    fun resolveTarget(owner: LivingEntity?, boundTargetEntityId: Int? = null): LivingEntity? {
        if (owner == null) return null
        if (boundTargetEntityId != null) {
            // A missing or non-living entity for the bound id yields null rather than falling
            // back.
            val target = owner.level().getEntity(boundTargetEntityId) as? LivingEntity ?: return null
            return target.takeIf { it !== owner && it.isAlive && !it.isRemoved }
        }

        val target = if (owner.level().isClientSide) {
            // On the client the target comes only from the synced record's target id. A missing
            // record or non-living entity gives null.
            CombatSpacingRemoteState.get(owner.id)?.let { owner.level().getEntity(it.targetEntityId) } as? LivingEntity
        } else {
            // A BlankNpcEntity is matched here before the Mob branch, so it uses the NPC targeting
            // service.
            when (owner) {
                is Player -> PlayerTargetLockControl.getLockedTarget(owner)
                is BlankNpcEntity -> NpcTargetService.getCurrentTarget(owner)
                is Mob -> owner.target
                else -> null
            }
        }

        return target
            ?.takeIf { it !== owner && it.isAlive && !it.isRemoved }
    }
}

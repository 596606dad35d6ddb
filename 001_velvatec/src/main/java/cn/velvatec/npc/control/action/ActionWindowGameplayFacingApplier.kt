/*
 * Turns the alignment stored in ActionWindowGameplayEffectState into server-side facing on each
 * tick. Ordinary living entities are handled from the entity tick event. BlankNpcEntity is skipped
 * there and handled only when applyNpcFacing is called, which passes the target to
 * NpcRotationCenter. For other entities the body yaw is stepped toward the target, and the set of
 * aligned ids lets a player's yaw be rebased once when the alignment ends.
 */
package cn.velvatec.npc.control.action

import cn.velvatec.animation.rotation.RotationBodyYawWriter
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationCenter
import cn.velvatec.npc.entity.BlankNpcEntity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.tick.EntityTickEvent

object ActionWindowGameplayFacingApplier {
    /**
     * Ids of non-NPC entities whose body yaw this object wrote. An id stays until a tick finds no
     * alignment for it.
     */
    private val alignedEntities = ConcurrentHashMap.newKeySet<UUID>()

    fun register() {
        NeoForge.EVENT_BUS.register(this)
    }

    @SubscribeEvent
    fun onEntityTick(event: EntityTickEvent.Pre) {
        val entity = event.entity as? LivingEntity ?: return
        if (entity.level().isClientSide) return
        if (entity is BlankNpcEntity) return
        applyFacing(entity)
    }

    @JvmStatic
    fun applyNpcFacing(entity: BlankNpcEntity) {
        if (entity.level().isClientSide) return
        applyFacing(entity)
    }

    private fun applyFacing(entity: LivingEntity) {
        val alignment = ActionWindowGameplayEffectState.currentAlignment(entity.uuid)
        if (alignment == null) {
            // For non-NPCs, remove returns true only on the first tick after release, so a
            // player's yaw is rebased once. Non-player entities are just dropped from the set.
            if (entity is BlankNpcEntity) {
                NpcRotationCenter.cancelActionWindowFacing(entity)
            } else if (alignedEntities.remove(entity.uuid) && entity is Player) {
                RotationBodyYawWriter.rebaseBodyYawToViewBranch(entity, "action_window_facing_release_server")
            }
            return
        }
        if (entity is BlankNpcEntity) {
            NpcRotationCenter.submitActionWindowFacing(entity, alignment.yaw, alignment.maxDegreesPerTick)
        } else {
            alignedEntities.add(entity.uuid)
            val previousYaw = entity.yBodyRot
            // Steps from the current body yaw toward the target through ActionFacingYaw.step,
            // using 24 as the per-tick limit when the alignment sets none.
            RotationBodyYawWriter.write(
                entity,
                "action_window_facing_server",
                ActionFacingYaw.step(previousYaw, alignment.yaw, alignment.maxDegreesPerTick ?: 24f),
            )
        }
    }
}

/*
 * Intercepts body yaw writes from the shared rotation writer and sends Blank NPC yaw into
 * NpcRotationCenter instead. write() first checks for an active action-window alignment or camera
 * facing lock. If one is active, it drops every source outside the action-facing whitelist.
 * Otherwise the source and mode pick a route. It returns false only when an entity that was not
 * absorbed is not a BlankNpcEntity.
 */
package cn.velvatec.npc.ai.rotation

import cn.velvatec.animation.rotation.RotationBodyYawWriteDelegate
import cn.velvatec.animation.rotation.RotationBodyYawWriteMode
import cn.velvatec.animation.rotation.RotationBodyYawWriter
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationCenter
import cn.velvatec.npc.camera.CameraControlService
import cn.velvatec.npc.control.action.ActionWindowGameplayEffectState
import cn.velvatec.npc.entity.BlankNpcEntity
import net.minecraft.world.entity.LivingEntity

/**
 * Blank NPC 接入旋转体 yaw 写入路由。
 * 统一入口为 [cn.velvatec.animation.rotation.RotationBodyYawWriter] delegate。
 * 常用开关：维护时可对照 [BlankNpcYawWriteRouting.shouldAbsorbForActionFacing]，与 [ActionWindowGameplayEffectState] / 摄像机 facing 锁协同。
 */
object BlankNpcYawWriteDelegate : RotationBodyYawWriteDelegate {
    fun register() {
        // Write calls reach this object only after it has been handed to RotationBodyYawWriter
        // here.
        RotationBodyYawWriter.registerDelegate(this)
    }

    override fun write(entity: LivingEntity, source: String, targetYawDeg: Float, mode: RotationBodyYawWriteMode): Boolean {
        val actionFacingActive = ActionWindowGameplayEffectState.currentAlignment(entity.uuid) != null
                || CameraControlService.cachedState(entity.id)?.actionFacingLocked == true
        // This runs before the BlankNpcEntity cast, so blocked sources are swallowed for any
        // LivingEntity.
        if (BlankNpcYawWriteRouting.shouldAbsorbForActionFacing(source, actionFacingActive)) {
            return true
        }
        val npc = entity as? BlankNpcEntity ?: return false
        // NaN or infinite targets are consumed with true, so they never reach the rotation center.
        if (!targetYawDeg.isFinite()) {
            return true
        }
        when (BlankNpcYawWriteRouting.route(source, mode)) {
            // An absorbed write still returns true, so nothing is applied.
            BlankNpcYawWriteRoute.ABSORB -> Unit
            BlankNpcYawWriteRoute.MOVEMENT_FACING -> NpcRotationCenter.submitExternalMovementFacing(npc, targetYawDeg)
            BlankNpcYawWriteRoute.LOOK_AT_ANGLE -> NpcRotationCenter.submitExternalYaw(npc, targetYawDeg)
        }
        return true
    }
}

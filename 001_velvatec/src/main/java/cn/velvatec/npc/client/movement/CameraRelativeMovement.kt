/*
 * Reinterprets WASD input relative to the camera while the player is target-locking, without
 * turning the player. Each input update rotates the forward and left impulses into a world vector
 * using the camera yaw. If a target resolves, the combat-spacing limiter may trim that vector. The
 * result is then projected back onto the player's own yaw axes.
 */
package cn.velvatec.npc.client.movement

import cn.velvatec.npc.camera.client.CameraController
import cn.velvatec.npc.control.combat_spacing.CombatSpacingMovementLimiter
import cn.velvatec.npc.control.combat_spacing.CombatSpacingService
import cn.velvatec.npc.control.combat_spacing.CombatSpacingTargetResolver
import cn.velvatec.npc.control.combat_spacing.HorizontalMovement
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent
import net.neoforged.neoforge.common.NeoForge
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 将 WASD 从客户端操作玩家当前移动转换为相机相对移动；锁敌期间不转向，只转换移动向量。
 */
@OnlyIn(Dist.CLIENT)
object CameraRelativeMovement {
    fun register(modEventBus: IEventBus) {
        NeoForge.EVENT_BUS.register(this)
    }

    @SubscribeEvent
    fun onMovementInput(event: MovementInputUpdateEvent) {
        val player = event.entity ?: return
        if (!CameraController.isTargetLocking(player)) return

        val input = event.input
        val forward = input.forwardImpulse
        val strafe = input.leftImpulse
        if (forward == 0f && strafe == 0f) return

        val cameraYaw = Math.toRadians(Minecraft.getInstance().gameRenderer.mainCamera.yRot.toDouble())
        // Camera forward is (-sin yaw, cos yaw) and left is (cos yaw, sin yaw); for example, a
        // camera yaw of 90° with W held gives world (-1, 0).
        val worldX = -forward * sin(cameraYaw) + strafe * cos(cameraYaw)
        val worldZ = forward * cos(cameraYaw) + strafe * sin(cameraYaw)
        val length = sqrt(worldX * worldX + worldZ * worldZ)
        if (length <= 0.000001) return

        // Rescaling the unit direction by the raw input magnitude keeps diagonal input (1, 1) at
        // about 1.414 and keeps partial impulses at their strength.
        val inputStrength = sqrt((forward * forward + strafe * strafe).toDouble()).toFloat()
        val normalizedX = worldX / length * inputStrength
        val normalizedZ = worldZ / length * inputStrength
        // With no resolvable target the vector passes through unchanged; otherwise the limiter
        // receives both positions and the spacing service's required distance.
        val constrained = CombatSpacingTargetResolver.resolveTarget(player)?.let { target ->
            val requiredDistance = CombatSpacingService.evaluate(player, target).requiredDistance
            CombatSpacingMovementLimiter.limitApproach(
                player.x,
                player.z,
                target.x,
                target.z,
                requiredDistance,
                normalizedX.toDouble(),
                normalizedZ.toDouble()
            )
        } ?: HorizontalMovement(normalizedX.toDouble(), normalizedZ.toDouble())

        val playerYaw = Math.toRadians(player.yRot.toDouble())
        val forwardX = -sin(playerYaw)
        val forwardZ = cos(playerYaw)
        val strafeX = cos(playerYaw)
        val strafeZ = sin(playerYaw)

        // Dot products with the player's forward and left axes turn the world vector back into
        // local impulses; with a player yaw of 0, the world (-1, 0) above becomes forward 0, left
        // -1.
        input.forwardImpulse = (constrained.x * forwardX + constrained.z * forwardZ).toFloat()
        input.leftImpulse = (constrained.x * strafeX + constrained.z * strafeZ).toFloat()
    }
}

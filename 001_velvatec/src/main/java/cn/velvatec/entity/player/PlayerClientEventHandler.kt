/*
 * Client-side NeoForge listeners for the local player. On each movement input update, a
 * HIGHEST-priority handler stores the resolved input on the player and logs it for warmup
 * diagnostics. A LOW-priority handler then scales the vanilla forward and strafe impulses down
 * when root motion drives the horizontal axes. After each client tick, a third handler records
 * tick state and tells the graph controller's turn system whether the head is seen from a
 * first-person view. Both movement handlers receive the same event object, so their priorities fix
 * that saving runs before scaling.
 */
package cn.velvatec.entity.player

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation.camera.integration.CameraFirstPersonModelBridge
import cn.velvatec.animation.camera.integration.CameraRealCameraBridge
import cn.velvatec.animation.playback.controller.AnimationPlaybackMode
import cn.velvatec.animation_graph.player.PlayerHeadWarmupDiagnostics
import cn.velvatec.animation_graph.player.PlayerInputWarmupDiagnostics
import cn.velvatec.animation_graph.player.PlayerLocalInputResolver

import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent

/**
 * 玩家用的客户端事件。
 * 处理相机/输入相关的事件监听。
 */
object PlayerClientEventHandler {

    /**
     * Groups the handlers into one object so the registrar can register it on the game event bus
     * as a unit.
     */
    object Client {

        /**
         * 保存玩家输入
         * 最高优先级，先于其他输入处理执行
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        private fun savePlayerInput(event: MovementInputUpdateEvent) {
            val entity = event.entity
            val input = event.input
            // Events for other entities are ignored, so only the local player gets a saved input.
            if (!entity.isLocalPlayer) return
            val player = entity as LocalPlayer
            val resolvedInput = PlayerLocalInputResolver.fromMovementEvent(input)
            val savedInput = resolvedInput.input
            player.savedInput = resolvedInput.input

            // Records the resolved impulses, jump flag, sprint intent and resolver source for the
            // input warmup diagnostics.
            PlayerInputWarmupDiagnostics.recordMovementInputUpdate(
                player = player,
                forwardAfter = savedInput.forwardImpulse,
                backwardAfter = savedInput.forwardImpulse,
                leftAfter = savedInput.leftImpulse,
                jumpAfter = savedInput.jumping,
                sprintIntent = PlayerLocalInputResolver.sprintIntent(player.isSprinting),
                source = resolvedInput.source
            )
        }

        /**
         * 根运动作用于水平轴时，按根运动配置的保留比例缩放原版移动输入。
         */
        @SubscribeEvent(priority = EventPriority.LOW)
        private fun applyRootMotionVanillaInputRetention(event: MovementInputUpdateEvent) {
            val player = event.entity
            if (!player.isLocalPlayer) return
            // Entities that are not animatable have no root motion configuration, so their vanilla
            // input passes through unchanged.
            val animatable = player as? AnimationEntityAnimatable<*> ?: return

            val config = animatable.animController.rootMotionConfig
            // Scaling happens only when the policy applies root motion and root motion drives X or
            // Z; root motion on the vertical axis alone keeps full input.
            if (!config.runtimePolicy.appliesRootMotion || !(config.axisMask.x || config.axisMask.z)) return

            // Retention is clamped to 0..1; for example, 0.25 turns a forwardImpulse of 1.0 into
            // 0.25, and a negative value becomes 0, which zeroes movement input.
            val scale = config.vanillaMovementRetention
                .coerceIn(0.0, 1.0)
                .toFloat()
            // At or just below full retention the impulses would barely change, so the write is
            // skipped.
            if (scale >= 0.9999f) return

            event.input.forwardImpulse *= scale
            event.input.leftImpulse *= scale
        }

        /**
         * 更新头部第一人称
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        private fun updateHeadFirstPersonView(event: ClientTickEvent.Post) {
            val mc = Minecraft.getInstance()
            val player = mc.player ?: return

            // Recorded on every tick that has a local player, before the animatable, controller
            // and mode checks can return early.
            PlayerInputWarmupDiagnostics.recordClientTickState(player)

            val animatable = player as? AnimationEntityAnimatable<*> ?: return
            val animController = animatable.animController
            // Players without a graph animation controller have no turn system to update.
            val graphAnimCtrl = animController.graphAnimationController ?: return

            // 只在 PARALLEL_GRAPH 模式下更新
            if (animController.mode != AnimationPlaybackMode.PARALLEL_GRAPH) return

            // 检测是否为第一人称视角
            // 包括：普通第一人称、RealCamera、第一人称模型
            val isMainCamera = mc.cameraEntity == player
            // The vanilla first-person camera counts only when the camera entity is this player,
            // not while spectating another entity.
            val realFirstPersonView = mc.options.cameraType.isFirstPerson && isMainCamera
            val realCameraActive = CameraRealCameraBridge.isActive
            val modelBindingActive = CameraFirstPersonModelBridge.isActive
            // Any one of the three sources is enough to treat the head as viewed in first person.
            val isFirstPersonView = realFirstPersonView || realCameraActive || modelBindingActive

            // 设置头部第一人称状态
            graphAnimCtrl.turnSystem.headIsFirstPersonView = isFirstPersonView

            // The head diagnostics call and its argument list are skipped entirely when
            // diagnostics are off.
            if (PlayerHeadWarmupDiagnostics.enabled()) {
                PlayerHeadWarmupDiagnostics.recordClientTickHeadView(
                    player = player,
                    isMainCamera = isMainCamera,
                    isFirstPerson = realFirstPersonView,
                    realCameraActive = realCameraActive,
                    firstPersonModelActive = modelBindingActive,
                    headIsFirstPersonView = graphAnimCtrl.turnSystem.headIsFirstPersonView
                )
            }
        }
    }
}

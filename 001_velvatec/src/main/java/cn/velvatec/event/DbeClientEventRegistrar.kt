/*
 * Wires the client-only handlers. Key handlers for the jump and backward-walk animation modes
 * register on the mod bus. The IK debug bridges get their visual sinks bound. The animation,
 * effect, IK, taint, debug overlay and gizmo objects are registered on the NeoForge game bus.
 */
package cn.velvatec.event

import cn.velvatec.animation.ik.debug.IkSolveDebugBridge
import cn.velvatec.animation.ik.debug.IkTargetDebugBridge
import cn.velvatec.animation_graph.debug.gizmo.DebugGizmoSystem
import cn.velvatec.animation_graph.debug.gizmo.GhostPoseRenderer
import cn.velvatec.animation_graph.debug.gizmo.IkDebugHelper
import cn.velvatec.animation_graph.debug.overlay.DebugOverlayKeyHandler
import cn.velvatec.animation_graph.debug.overlay.DebugOverlayRenderer
import cn.velvatec.animation_graph.debug.overlay.PredictIkTrajectoryRenderer
import cn.velvatec.animation_graph.player.JumpAnimationModeKeyHandler
import cn.velvatec.animation_graph.player.LocomotionBackwardWalkModeKeyHandler
import cn.velvatec.effect.visual.VisualEffectTicker
import cn.velvatec.effect.visual.ik.IkSolveVisualizer
import cn.velvatec.entity.player.PlayerClientEventHandler
import cn.velvatec.tools.debug.taint.TaintClientTickApplier

import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.common.NeoForge

object DbeClientEventRegistrar {
    /**
     * Takes the mod's own event bus; the game bus is reached through NeoForge.EVENT_BUS.
     */
    fun register(modBus: IEventBus) {
        // ===== MOD 总线 =====

        // 跳跃/倒走动画模式切换按键注册
        JumpAnimationModeKeyHandler.register(modBus)
        LocomotionBackwardWalkModeKeyHandler.register(modBus)

        // Binds the visualizer as the sink for IK solve debug data; the same object is also
        // registered on the game bus below, so it receives game events as well.
        IkSolveDebugBridge.bind(IkSolveVisualizer)
        // Target debug updates are routed to the gizmo helper through a function reference rather
        // than an object.
        IkTargetDebugBridge.bind(IkDebugHelper::updateGizmo)

        // ===== NeoForge 事件总线 =====

        // 动画系统
        NeoForge.EVENT_BUS.register(PlayerClientEventHandler.Client)

        // Effect
        NeoForge.EVENT_BUS.register(VisualEffectTicker)

        // IK
        NeoForge.EVENT_BUS.register(IkSolveVisualizer)

        // Debug Taint
        NeoForge.EVENT_BUS.register(TaintClientTickApplier)
        NeoForge.EVENT_BUS.register(DebugOverlayRenderer)
        NeoForge.EVENT_BUS.register(DebugOverlayKeyHandler)

        // 动画调试相关
        NeoForge.EVENT_BUS.register(JumpAnimationModeKeyHandler)
        // Both key handler objects appear twice: once above with the mod bus for setup, and again
        // here on the game bus for runtime events.
        NeoForge.EVENT_BUS.register(LocomotionBackwardWalkModeKeyHandler)
        NeoForge.EVENT_BUS.register(PredictIkTrajectoryRenderer)
        NeoForge.EVENT_BUS.register(DebugGizmoSystem)
        NeoForge.EVENT_BUS.register(GhostPoseRenderer)
    }
}

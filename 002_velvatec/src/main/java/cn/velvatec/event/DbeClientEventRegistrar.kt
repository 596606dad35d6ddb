/*
 * Wires client-side listeners at startup. A few handlers first receive the mod bus for their own
 * registrations. Next, the IK debug bridges are bound to their visualiser and to a gizmo sink.
 * Last, each handler object is registered on the NeoForge game event bus, where its annotated
 * subscriber methods start receiving events.
 */
package cn.velvatec.event

import cn.velvatec.animation.ik.debug.IkSolveDebugBridge
import cn.velvatec.animation.ik.debug.IkTargetDebugBridge
import cn.velvatec.animation.ik.debug.IkTargetDebugSink
import cn.velvatec.animation_graph.debug.gizmo.DebugGizmoSystem
import cn.velvatec.animation_graph.debug.gizmo.GhostPoseRenderer
import cn.velvatec.animation_graph.debug.gizmo.IkDebugHelper
import cn.velvatec.animation_graph.debug.overlay.PredictIkTrajectoryRenderer
import cn.velvatec.animation_graph.player.JumpAnimationModeKeyHandler
import cn.velvatec.animation_graph.player.LocomotionBackwardWalkModeKeyHandler
import cn.velvatec.effect.visual.VisualEffectTicker
import cn.velvatec.effect.visual.ik.IkSolveVisualizer
import cn.velvatec.entity.player.PlayerClientEventHandler
import cn.velvatec.tools.debug.taint.TaintClientTickApplier
import cn.velvatec.ui.debug.DebugGizmoHud
import cn.velvatec.ui.debug.DebugOverlayKeyHandler
import cn.velvatec.ui.debug.DebugOverlayRenderer
import cn.velvatec.ui.debug.EditorCameraController
import cn.velvatec.ui.hud.AttributeHud
import cn.velvatec.ui.hud.InventoryAttributePage
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.common.NeoForge

internal object DbeClientEventRegistrar {
    fun register(modBus: IEventBus) {
        // These three also get the game-bus registration below. The mod bus and the game bus carry
        // different events, so one registration does not stand in for the other.
        JumpAnimationModeKeyHandler.register(modBus)
        LocomotionBackwardWalkModeKeyHandler.register(modBus)
        AttributeHud.register(modBus)
        IkSolveDebugBridge.bind(IkSolveVisualizer)
        // The sink wraps a method reference, so every IK target update passed to the bridge ends
        // up in IkDebugHelper.updateGizmo.
        val ikTargetSink = IkTargetDebugSink(IkDebugHelper::updateGizmo)
        IkTargetDebugBridge.bind(ikTargetSink)

        add(PlayerClientEventHandler.Client)
        add(VisualEffectTicker)
        add(IkSolveVisualizer)
        add(TaintClientTickApplier)

        add(DebugOverlayRenderer)
        add(DebugOverlayKeyHandler)
        add(EditorCameraController)
        add(JumpAnimationModeKeyHandler)
        add(LocomotionBackwardWalkModeKeyHandler)
        add(PredictIkTrajectoryRenderer)
        add(DebugGizmoSystem)
        add(DebugGizmoHud)
        add(AttributeHud)
        add(InventoryAttributePage)
        add(GhostPoseRenderer)
    }

    /**
     * Registering an instance subscribes its non-static annotated methods. Each argument here is a
     * Kotlin object, so only one instance of each listener exists.
     */
    private fun add(event: Any) { NeoForge.EVENT_BUS.register(event) }
}

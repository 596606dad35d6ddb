package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.rotation.RotationBodyYawWriter
import cn.velvatec.animation_graph.debug.CompositeDebugHook
import cn.velvatec.animation_graph.debug.DefaultParameterResolver
import cn.velvatec.animation_graph.debug.ParameterResolver
import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.player.PlayerAnimationGraphStallCatcher
import cn.velvatec.physics.model.PhysicsModelCollisionBinder
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player

open class GraphAnimationController {
    companion object {
        private const val FIXED_TIMESTEP = 1f / 60f
        private const val MAX_DELTA_TIME = 0.05f
    }

    private fun normalizeCurves(
        raw: Map<String, Float>,
        graphParametersSnapshot: Map<String, Any?> = graphParameters.toMap(),
    ): Map<String, Float> {
        val normalized = raw.toMutableMap()
        // Source labels feed only the trace output; a side counts as "authored" when the raw curve
        // map already carries the canonical planted name.
        var leftPlantedSource: String? = raw["spark_foot_planted_left"]?.let { "authored" }
        var rightPlantedSource: String? = raw["spark_foot_planted_right"]?.let { "authored" }
        val legacyFootPlanted = raw["FootPlanted"]

        // Copies a curve value under its canonical name when that name is not already present.
        fun alias(from: String, to: String) {
            // An existing canonical value is never overwritten, so the first alias that supplies a
            // name wins and later ones for the same target do nothing.
            if (normalized.containsKey(to)) return
            normalized[from]?.let { normalized[to] = it }
        }

        alias("FootLeftIk", "spark_foot_ik_left")
        alias("FootRightIk", "spark_foot_ik_right")
        alias("FootLeftLock", "spark_foot_lock_left")
        alias("FootRightLock", "spark_foot_lock_right")
        alias("RotationYawSpeed", "spark_rotation_yaw_speed")
        // Self-aliases always return early when the name is present and copy nothing when it is
        // absent, so they never change the map.
        alias("spark_foot_ik_left", "spark_foot_ik_left")
        alias("spark_foot_ik_right", "spark_foot_ik_right")
        alias("spark_foot_lock_left", "spark_foot_lock_left")
        alias("spark_foot_lock_right", "spark_foot_lock_right")
        alias("spark_foot_planted_left", "spark_foot_planted_left")
        alias("spark_foot_planted_right", "spark_foot_planted_right")
        alias("spark_feet_crossing", "spark_feet_crossing")
        alias("spark_rotation_yaw_speed", "spark_rotation_yaw_speed")

        // Legacy FootPlanted is a single signed value: below -0.5 plants the left foot, above 0.5
        // plants the right, and anything between leaves both at 0. It only fills sides that
        // neither an authored curve nor an alias has set, so authored values win.
        if (!normalized.containsKey("spark_foot_planted_left") || !normalized.containsKey("spark_foot_planted_right")) {
            val planted = legacyFootPlanted
            if (planted != null) {
                val left = if (planted < -0.5f) 1f else 0f
                val right = if (planted > 0.5f) 1f else 0f
                if (!normalized.containsKey("spark_foot_planted_left")) {
                    normalized["spark_foot_planted_left"] = left
                    leftPlantedSource = "legacy_foot_planted"
                }
                if (!normalized.containsKey("spark_foot_planted_right")) {
                    normalized["spark_foot_planted_right"] = right
                    rightPlantedSource = "legacy_foot_planted"
                }
            }
        }

        val markerNextStepTimes = resolveMarkerNextStepTimesFromGraphParameters(graphParametersSnapshot)
        val markerSynthesized = markerNextStepTimes?.let {
            synthesizePredictIkFootPlantedCurves(it.left, it.right)
        }
        // Marker-synthesized values come last and only fill sides still missing after aliasing and
        // the legacy fallback, giving the order authored, then alias, then legacy, then sync
        // marker.
        if (markerSynthesized != null) {
            if (!normalized.containsKey("spark_foot_planted_left")) {
                normalized["spark_foot_planted_left"] = markerSynthesized.first
                leftPlantedSource = "sync_marker"
            }
            if (!normalized.containsKey("spark_foot_planted_right")) {
                normalized["spark_foot_planted_right"] = markerSynthesized.second
                rightPlantedSource = "sync_marker"
            }
        }

        val postLeftPlanted = normalized["spark_foot_planted_left"]
        val postRightPlanted = normalized["spark_foot_planted_right"]
        // "unknown" means a planted value exists without any recorded source; "missing" means the
        // side has no planted value at all.
        val finalLeftSource = when {
            leftPlantedSource != null -> leftPlantedSource!!
            postLeftPlanted != null -> "unknown"
            else -> "missing"
        }
        val finalRightSource = when {
            rightPlantedSource != null -> rightPlantedSource!!
            postRightPlanted != null -> "unknown"
            else -> "missing"
        }
        // Publish the finite marker remaining times as shared graph parameters.
        val leftPlantedSeedHoldSeconds =
            markerNextStepTimes?.left?.takeIf { it.isFinite() }
        writeSharedGraphParameter(
            "spark.predict_ik.foot_phase.marker_left_remaining_sec",
            leftPlantedSeedHoldSeconds,
        )
        val rightPlantedSeedHoldSeconds =
            markerNextStepTimes?.right?.takeIf { it.isFinite() }
        writeSharedGraphParameter(
            "spark.predict_ik.foot_phase.marker_right_remaining_sec",
            rightPlantedSeedHoldSeconds,
        )
        // The trace only fires when some foot-phase input or result exists, so graphs without any
        // planted data produce no trace.
        if (postLeftPlanted != null || postRightPlanted != null || legacyFootPlanted != null || markerNextStepTimes != null) {
            val postLeftText = formatDebugScalar(postLeftPlanted?.toDouble())
            val postRightText = formatDebugScalar(postRightPlanted?.toDouble())
            val legacyText = formatDebugScalar(legacyFootPlanted?.toDouble())
            val markerPrevName = markerNextStepTimes?.previousMarkerName ?: "null"
            val markerNextName = markerNextStepTimes?.nextMarkerName ?: "null"
            tracePredictIkRelease(
                stage = "predict_ik_foot_phase",
                details =
                    "leftPlanted=$postLeftText rightPlanted=$postRightText " +
                            "leftSource=$finalLeftSource rightSource=$finalRightSource " +
                            "legacyFootPlanted=$legacyText markerPrev=$markerPrevName markerNext=$markerNextName " +
                            "markerLeftRemaining=${formatDebugScalar(markerNextStepTimes?.left?.toDouble())} " +
                            "markerRightRemaining=${formatDebugScalar(markerNextStepTimes?.right?.toDouble())} " +
                            "markerSynthLeft=${formatDebugScalar(markerSynthesized?.first?.toDouble())} " +
                            "markerSynthRight=${formatDebugScalar(markerSynthesized?.second?.toDouble())}",
            )
        }

        return normalized
    }

    /**
     * Create the parameter resolver. Override this method to provide a custom resolver.
     *
     * The default implementation wraps the given parameters map in a [DefaultParameterResolver].
     *
     * @param definition the parallel graph definition (for node reference resolution context)
     * @param parameters the parameters map
     * @return a parameter resolver for the graph
     */
    protected open fun createParameterResolver(definition: ParallelGraphDefinition, parameters: Map<String, Any?>): ParameterResolver {
        return DefaultParameterResolver(parameters, definition)
    }

    /**
     * Prepare for model change - destroy the old graph instance.
     * This method is called before switching to a new model to ensure graph nodes
     * can reinitialize with the new animatable.
     */
    fun prepareForModelChange() {
        // During a model promotion, or while a preview graph's entity is being previewed, the
        // graph is kept, and no rebind ID is saved.
        if (modelPromotionInProgress || shouldPreserveGraphDuringModelChange()) {
            return
        }

        // The definition ID is saved before the instance is destroyed so it can be read back with
        // consumeGraphIdForModelChangeRebind after the switch.
        graphIdForModelChangeRebind = graphInstance?.definition?.id
        logGraphSwitchWarmupClear("modelChange")
        graphSwitchWarmupState = null
        clearPredictIkTakeoverSource()
        clearTypedCommandState()
        resetMeshRecoveryGateState()
        publishPredictIkTakeoverState()
        graphInstance?.destroy()
        graphInstance = null
        rigPassGraphInstance?.destroy()
        rigPassGraphInstance = null
        rootMotionBridge?.reset()
        rootMotionBridge = null
        playerRootMotionVisualYawReleaseCommit.reset()
    }

    /**
     * Get the graph definition ID saved during model change (for re-initialization after switch).
     */
    fun consumeGraphIdForModelChangeRebind(): ResourceLocation? {
        // The saved ID is returned at most once; later calls give null until the next model change
        // stores one again.
        val id = graphIdForModelChangeRebind
        graphIdForModelChangeRebind = null
        return id
    }

    /**
     * Preview graphs are kept across model changes while the preview for their entity is active.
     */
    fun shouldPreserveGraphDuringModelChange(): Boolean {
        // Only entity animatables can have an active preview, so any other animatable never keeps
        // its graph.
        val entity = getAnimatable().animatable as? net.minecraft.world.entity.Entity ?: return false
        val metadata = graphInstance?.definition?.metadata
        val isPreviewGraph = metadata?.get("preview") == "true"
        return isPreviewGraph && cn.velvatec.animation_graph.debug.PreviewStateRegistry.isPreviewActive(entity.id)
    }

    /**
     * Reset the graph state.
     *
     * This does not destroy/recreate the graph instance; it only resets per-entity state.
     */
    fun resetGraph() {
        logGraphSwitchWarmupPreserve("resetGraph")
        clearPredictIkTakeoverSource()
        clearTypedCommandState()
        resetMeshRecoveryGateState()
        publishPredictIkTakeoverState()
        rootMotionBridge?.reset()
        graphInstance?.reset()
        rigPassGraphInstance?.reset()
        playerRootMotionVisualYawReleaseCommit.reset()
        // The visual-yaw flag is cleared together with the yaw release commit so the graph does
        // not read an active flag left over from before the reset.
        graphParameters["locomotion_root_motion_visual_yaw_active"] = 0.0f
        val animated = getAnimatable()
        val entity = animated.animatable as? LivingEntity
        // A player's body yaw is rebased to the view branch before the turn system takes it; a
        // missing living entity resets the turn system to yaw 0.
        val currentBodyYaw = when (entity) {
            is Player -> RotationBodyYawWriter.rebaseBodyYawToViewBranch(entity, "graph_reset")
            null -> 0f
            else -> entity.yBodyRot
        }
        // Rotation state is cleared before the turn system is reset to the current body yaw.
        rotationState.reset()
        turnSystem.reset(bodyYaw = currentBodyYaw)
        logger.debug("Reset graph state bodyYaw={}", currentBodyYaw)
    }

    /**
     * Handle a teleport: reset the rotation state and snap the turn system to the given yaw.
     *
     * @param yaw target yaw
     */
    fun onTeleport(yaw: Float) {
        // Clearing rotation state first means no turn carried over from before the teleport is
        // blended toward the new yaw.
        rotationState.reset()
        turnSystem.setImmediate(yaw)
        logger.debug("Processing teleport yaw={}", yaw)
    }

    /**
     * Release all resources and destroy the graph instance.
     */
    fun cleanup() {
        logGraphSwitchWarmupClear("cleanup")
        graphSwitchWarmupState = null
        graphIdForModelChangeRebind = null
        clearPredictIkTakeoverSource()
        clearTypedCommandState()
        resetMeshRecoveryGateState()
        publishPredictIkTakeoverState()
        // Clean up the graph instance if it was created
        graphInstance?.destroy()
        graphInstance = null
        rigPassGraphInstance?.destroy()
        rigPassGraphInstance = null
        // Unlike prepareForModelChange, cleanup also removes physics collision bindings, shuts
        // down the task executor and unregisters the controller, so the controller is not meant to
        // be used again afterward.
        PhysicsModelCollisionBinder.remove(getAnimatable())
        rootMotionBridge = null
        playerRootMotionVisualYawReleaseCommit.reset()
        taskExecutor.shutdown()

        // Unregister from the controller registry
        GraphAnimationControllerRegistry.unregister(this)
    }

    private fun clearTypedCommandState() {
        typedMovementConstraint = null
        typedEntityHeightOverride = null
        typedLocomotionState = null
        typedFootLocks.clear()
        typedIkTargets.clear()
        typedPlayRates.clear()
        typedStrideScales.clear()
        typedSampleTimes.clear()
    }

    /**
     * Adds a player stall catcher to the instance's debug hook while performance tracing is enabled
     * and the animatable is a player.
     */
    private fun installPlayerStallCatcherIfNeeded(instance: ParallelGraphInstance) {
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) return
        if (getAnimatable().animatable !is Player) return

        val current = instance.debugHook
        // Adding a catcher is idempotent: an existing catcher, on its own or inside a composite,
        // is never added twice, and any other hook is wrapped together with it.
        when {
            current == null -> instance.debugHook = PlayerAnimationGraphStallCatcher()
            current is PlayerAnimationGraphStallCatcher -> Unit
            current is CompositeDebugHook -> {
                if (current.hooks.none { it is PlayerAnimationGraphStallCatcher }) {
                    current.addHook(PlayerAnimationGraphStallCatcher())
                }
            }
            else -> instance.debugHook =
                CompositeDebugHook(listOf(current, PlayerAnimationGraphStallCatcher()))
        }
    }

    /**
     * On the client, refreshes the debug bridge hook when the overlay or remote clients target
     * this graph instance but the bridge hook is not attached to it.
     */
    protected open fun reattachDebugHookIfNeeded() {
        if (isServer) {
            return
        }
        val instance = graphInstance ?: return
        try {
            val debugBridge = DebugBridge
            if (debugBridge.overlayVisible || debugBridge.hasRemoteClients()) {
                val targetGraph = debugBridge.targetGraphInstance
                // The hook is refreshed only when the bridge is targeting this exact instance,
                // compared by identity, and the hook is not attached to it, as happens after the
                // instance is recreated.
                if (targetGraph === instance && !debugBridge.isBridgeHookAttached(instance)) {
                    debugBridge.refreshDebugHook()
                    logger.debug("Debug handle already rebound to the new graph instance")
                }
            }
        } catch (e: Exception) {
            // A failed refresh only loses debug output, so it is logged and ignored and the
            // animation update goes on.
            logger.debug("Failed to refresh debug handle; safe to ignore", e)
        }
    }

    private fun sanitizeGraphDeltaTime(deltaTimeSeconds: Float): Float {
        // Zero, negative, NaN and infinite deltas fall back to a 1/60 s step; larger valid deltas
        // are capped at 0.05 s, so a 0.2 s frame hitch advances the graph by 0.05 s.
        return if (deltaTimeSeconds.isFinite() && deltaTimeSeconds > 0.0f) {
            deltaTimeSeconds.coerceAtMost(MAX_DELTA_TIME)
        } else {
            FIXED_TIMESTEP
        }
    }

    private fun sanitizeAnimationDeltaTime(deltaTimeSeconds: Float): Float {
        // Same rules as the graph delta: an invalid delta becomes 1/60 s and valid deltas are
        // capped at 0.05 s.
        return if (deltaTimeSeconds.isFinite() && deltaTimeSeconds > 0.0f) {
            deltaTimeSeconds.coerceAtMost(MAX_DELTA_TIME)
        } else {
            FIXED_TIMESTEP
        }
    }

}

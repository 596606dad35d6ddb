package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.player.PlayerInputSyncPayload
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import java.util.Locale
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GraphAnimationController(
    private val animController: AnimationPlaybackController,
) {

    private val logger: Logger = LoggerFactory.getLogger(GraphAnimationController::class.java)

    @Volatile
    private var stairResidualPlanarLockActive: Boolean = false

    private var graphParameters: Map<String, Any> = emptyMap()

    /**
     * Returns the resolved wants-move value and discards the source details.
     */
    private fun resolveWantsMove(
        graph: ParallelGraphInstance,
        entity: LivingEntity
    ): Float = resolveWantsMoveResolution(graph, entity).value

    private fun resolveWantsMoveResolution(
        graph: ParallelGraphInstance,
        entity: LivingEntity
    ): WantsMoveResolution {
        val inputMag = (graph.getParameter("inputMagnitude") as? Number)
            ?.toFloat()
        val graphSpeed = (graph.getParameter("speed") as? Number)
            ?.toFloat()
        val inputSnapshot = buildInputSnapshot(entity)
        // Vertical motion is dropped, so falling or jumping never counts as wanting to move.
        val planarVelocity = entity.deltaMovement.let { Vec3(it.x, 0.0, it.z) }
        val planarVelocityMagnitude = kotlin.math.sqrt(planarVelocity.lengthSqr()).toFloat()
        val serverInput = (entity as? Player)?.let { PlayerInputSyncPayload.resolveServerInput(it) }

        // Prefer the larger positive graph value; otherwise fall back to input, stair lock, then planar velocity.
        val (source, value) = listOfNotNull(
            inputMag?.takeIf { it.isFinite() && it > 1.0e-6f }?.let { "graph_inputMagnitude" to it },
            graphSpeed?.takeIf { it.isFinite() && it > 1.0e-6f }?.let { "graph_speed" to it }
        ).maxByOrNull { it.second } ?: when {
            inputSnapshot.magnitude > 1.0e-6f -> "input_snapshot" to inputSnapshot.magnitude
            // An active stair residual lock forces a wants-move value of 0 even when the entity
            // still has planar velocity, but only when there is no graph value and no input.
            this.stairResidualPlanarLockActive -> "stair_residual_lock" to 0.0f
            // Reached only when no graph value, no input and no stair lock apply; this test passes
            // for any finite magnitude and fails for NaN or infinity, which then give source
            // "none" and 0.
            Math.abs(planarVelocityMagnitude) <= Float.MAX_VALUE -> {
                "planar_velocity" to planarVelocityMagnitude.coerceAtLeast(0.0f)
            }
            else -> "none" to 0.0f
        }
        // The value is clamped to at least 0 again, so every branch yields a non-negative result;
        // a non-finite planar magnitude is stored as 0 for the trace.
        val resolution = WantsMoveResolution(
            value = value.coerceAtLeast(0.0f),
            source = source,
            graphInputMagnitude = inputMag,
            graphSpeed = graphSpeed,
            inputMagnitude = inputSnapshot.magnitude,
            inputForwardAxis = inputSnapshot.forwardAxis,
            inputLeftAxis = inputSnapshot.leftAxis,
            planarVelocityMagnitude = if (planarVelocityMagnitude.isFinite()) planarVelocityMagnitude.coerceAtLeast(0.0f) else 0.0f,
            serverForwardAxis = serverInput?.forwardImpulse,
            serverLeftAxis = serverInput?.leftImpulse,
        )
        tracePredictIkRelease(
            "controller_wants_move",
            "source=${resolution.source} value=${formatDebugScalar(resolution.value.toDouble())} " +
                "graphInputMagnitude=${formatDebugScalar(resolution.graphInputMagnitude?.toDouble())} " +
                "graphSpeed=${formatDebugScalar(resolution.graphSpeed?.toDouble())} " +
                "inputMagnitude=${formatDebugScalar(resolution.inputMagnitude.toDouble())} " +
                "inputForward=${formatDebugScalar(resolution.inputForwardAxis.toDouble())} " +
                "inputLeft=${formatDebugScalar(resolution.inputLeftAxis.toDouble())} " +
                "planarVelocityMagnitude=${formatDebugScalar(resolution.planarVelocityMagnitude.toDouble())} " +
                "serverForward=${formatDebugScalar(resolution.serverForwardAxis?.toDouble())} " +
                "serverLeft=${formatDebugScalar(resolution.serverLeftAxis?.toDouble())}"
        )
        return resolution
    }

    private fun resolvePlanarMoveDirFromAxes(entity: LivingEntity, forwardAxis: Float, leftAxis: Float): Vec3? {
        // Non-finite axes return null rather than a NaN direction.
        if (!forwardAxis.toDouble().isFinite() || !leftAxis.toDouble().isFinite()) {
            return null
        }
        // Axes within 0.0001 of zero count as no input.
        if (Math.abs(forwardAxis.toDouble()) <= 0.0001 && Math.abs(leftAxis.toDouble()) <= 0.0001) {
            return null
        }
        val yawRad = Math.toRadians(entity.yRot.toDouble())
        // Yaw 0 faces +Z and yaw 90 faces -X, so forward is (-sin yaw, 0, cos yaw).
        val forward = Vec3(-Math.sin(yawRad), 0.0, Math.cos(yawRad))
        // This is the forward vector rotated a quarter turn about Y; with yaw 0, forward is
        // (0,0,1) and this vector is (-1,0,0).
        val right = Vec3(-forward.z, 0.0, forward.x)
        val dir = forward.scale(forwardAxis.toDouble()).add(right.scale(leftAxis.toDouble()))
        // Null when the axes cancel to near-zero length, so callers never normalize a zero vector;
        // otherwise a unit vector, e.g. forward 1 and left 1 give length 1, not about 1.41.
        return dir.takeIf { it.lengthSqr() > 1.0e-6 }?.normalize()
    }

    private fun applyIkPelvisCollisionHeight(graph: ParallelGraphInstance, context: GraphContext) {
        val entity = getAnimatable().animatable as? LivingEntity ?: return
        // Only the server side applies pelvis collision height; on the client and for non-living
        // animatables this does nothing.
        if (entity.level().isClientSide) return
        applyIkPelvisCollisionHeightCore(
            graph = graph,
            context = context,
            entity = entity,
            ikEnvironmentSnapshot = animController.ikEnvironmentSnapshot,
        )
    }

    private fun maybeLogGraphContextMeshPhase(
        definition: ParallelGraphDefinition,
        componentTranslation: Vec3?,
        capsuleTranslation: Vec3?,
    ) {
        // The checks are ordered so that nothing is formatted unless the diagnostic flag and INFO
        // logging are both enabled.
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) {
            return
        }

        val visible = (graphParameters["spark.mesh_recovery.visible"] as? Boolean) ?: false
        // Logs only while some compensation is visible, active, held or has an offset above 1e-4,
        // so idle ticks stay silent.
        val hasCompensation = visible ||
            animController.meshCompensationActive ||
            animController.meshCompensationHoldTicks > 0 ||
            kotlin.math.abs(animController.meshCompensationOffsetY) > 1.0e-4 ||
            kotlin.math.abs(animController.meshTranslationOffset.y) > 1.0e-4
        if (!hasCompensation) {
            return
        }

        val entity = getAnimatable().animatable as? Entity
        val level = entity?.level()
        // UNKNOWN marks an animatable that is not an Entity, so the fields that depend on the
        // entity fall back to -1, false or null.
        val side = level?.let { if (it.isClientSide) "CLIENT" else "SERVER" } ?: "UNKNOWN"
        // Null when either translation is missing; the delta is component Y minus capsule Y.
        val contextCapsuleDeltaY = if (componentTranslation != null && capsuleTranslation != null) {
            componentTranslation.y - capsuleTranslation.y
        } else {
            null
        }

        // Placeholders and arguments are matched by position, so any field added or removed must
        // change both lists together.
        logger.info(
            "[MeshComp-GraphContext] endpoint={} entityId={} tick={} frame={} graph={} visible={} active={} hold={} target={} current={} liveY={} renderPrevY={} renderCurY={} entityPos={} deltaMovement={} onGround={} componentTranslation={} capsuleTranslation={} contextCapsuleDeltaY={} frontLockActive={} frontLockSide={} rearLockActive={} rearLockSide={} forcedLockLabel={}",
            side,
            entity?.id ?: -1,
            level?.gameTime ?: -1L,
            this.animController.ikSamplingDebugFrameIndex,
            definition.id,
            visible,
            animController.meshCompensationActive,
            animController.meshCompensationHoldTicks,
            String.format(Locale.ROOT, "%.4f", animController.meshCompensationTargetOffsetY),
            String.format(Locale.ROOT, "%.4f", animController.meshCompensationOffsetY),
            String.format(Locale.ROOT, "%.4f", animController.meshTranslationOffset.y),
            String.format(Locale.ROOT, "%.4f", animController.meshTranslationOffsetRenderPrevForDebug().y),
            String.format(Locale.ROOT, "%.4f", animController.meshTranslationOffsetRenderCurrentForDebug().y),
            formatDebugVec3(entity?.position()),
            formatDebugVec3(entity?.deltaMovement),
            entity?.onGround() ?: false,
            formatDebugVec3(componentTranslation),
            formatDebugVec3(capsuleTranslation),
            formatDebugScalar(contextCapsuleDeltaY),
            (graphParameters["spark.stair_path.front_lock_active"] as? Boolean) ?: false,
            graphParameters["spark.stair_path.front_lock_side"] ?: "null",
            (graphParameters["spark.stair_path.rear_lock_active"] as? Boolean) ?: false,
            graphParameters["spark.stair_path.rear_lock_side"] ?: "null",
            graphParameters["spark.stair_path.forced_lock_label"] ?: "null",
        )
    }
}

package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.ik.runtime.IkFootHitInfo
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.playback.sync.AnimationSyncMarker
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.debug.DebugHook
import cn.velvatec.animation_graph.debug.ParameterResolver
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import kotlinx.coroutines.runBlocking
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import kotlin.math.sqrt

class GraphAnimationController(
    private val animController: AnimationPlaybackController,
) {
    companion object {
        private fun shouldLogAnimationRequestParameter(name: String): Boolean {
            return name in ANIMATION_REQUEST_DIAGNOSTIC_PARAMS
        }

        private fun markPhysTickLogged(trace: ClientFirstFrameTrace) {
            trace.physTickLogged = true

        }

        private fun isGameScreenTickLogged(trace: ClientFirstFrameTrace): Boolean {
            return trace.gameScreenTickLogged

        }

        private fun markGameScreenTickLogged(trace: ClientFirstFrameTrace) {
            trace.gameScreenTickLogged = true

        }

        private fun readGraphParameterForPhysTick(
            controller: GraphAnimationController,
            name: String,
        ): Any? {
            return controller.getGraphParameter(name)

        }

        private fun <T> tracePostWarmupStage(
            tracePostWarmupFrame: Boolean,
            tracePostWarmupStages: LinkedHashMap<String, Long>,
            stage: String,
            block: () -> T,
        ): T {
            val startedAt = System.nanoTime()
            return try {
                block()
            } finally {
                if (tracePostWarmupFrame) {
                    // Elapsed nanoseconds are recorded in the finally block, so a stage that
                    // throws still gets a timing entry; nothing is recorded unless
                    // tracePostWarmupFrame is set.
                    tracePostWarmupStages[stage] = System.nanoTime() - startedAt
                }
            }
        }

        private fun isUpdateLogged(trace: ClientFirstFrameTrace): Boolean {
            return trace.updateLogged

        }

        private fun markUpdateLogged(trace: ClientFirstFrameTrace) {
            trace.updateLogged = true

        }

        /**
         * A failed output evaluation is logged under fallbackLabel and retried with plain
         * evaluate, which yields no root motion, so callers must accept a null second element.
         */
        internal suspend fun evaluateGraphOutput(
            graph: ParallelGraphInstance,
            controller: GraphAnimationController,
            evaluateContext: GraphContext,
            fallbackLabel: String,
        ): Pair<PoseData, RootMotionData?> {
            return try {
                val output = graph.evaluateOutputWithRootMotion(evaluateContext)
                controller.applyOutputHeadLookControl(graph, output)
                // A missing pose becomes PoseData.empty() rather than null, so callers always
                // receive a pose object.
                val pose = output.pose ?: PoseData.empty()
                pose to output.rootMotion
            } catch (e: Exception) {
                controller.logger.warn("$fallbackLabel failed; falling back to evaluate: ${e.message}")
                val pose = graph.evaluate(evaluateContext)
                pose to null
            }
        }

        private fun evaluatePrePose(
            debugHookBeforePrePose: DebugHook?,
            graph: ParallelGraphInstance,
            debugHookDuringPrePose: DebugHook?,
            prePoseContext: GraphContext,
            controller: GraphAnimationController,
        ): Pair<PoseData, RootMotionData?> {
            // When a hook is already installed, the during-pre-pose hook replaces it only for this
            // evaluation and the original is restored in finally, even if evaluation throws.
            return if (debugHookBeforePrePose != null) {
                graph.setDebugHook(debugHookDuringPrePose)
                try {
                    // runBlocking makes this call wait on the calling thread until the suspend
                    // evaluation finishes.
                    runBlocking {
                        evaluateGraphOutput(graph, controller, prePoseContext, "Pre-pose evaluateOutputWithRootMotion")
                    }
                } finally {
                    graph.setDebugHook(debugHookBeforePrePose)
                }
            } else {
                runBlocking {
                    evaluateGraphOutput(graph, controller, prePoseContext, "Pre-pose evaluateOutputWithRootMotion")
                }
            }
        }

        private fun isPrePoseLogged(trace: ClientFirstFrameTrace): Boolean {
            return trace.prePoseLogged

        }

        private fun markPrePoseLogged(trace: ClientFirstFrameTrace) {
            trace.prePoseLogged = true

        }

        private fun isFinalPoseLogged(trace: ClientFirstFrameTrace): Boolean {
            return trace.finalPoseLogged

        }

        private fun markFinalPoseLogged(trace: ClientFirstFrameTrace) {
            trace.finalPoseLogged = true

        }

        private fun isApplyPoseLogged(trace: ClientFirstFrameTrace): Boolean {
            return trace.applyPoseLogged

        }

        private fun markApplyPoseLogged(trace: ClientFirstFrameTrace) {
            trace.applyPoseLogged = true

        }

        private fun formatPostWarmupStage(entry: Map.Entry<String, Long>): String {
            // Integer division truncates to whole milliseconds, so 1_999_999 ns is shown as 1ms
            // and anything under 1 ms as 0ms.
            return "${entry.key}=${entry.value / 1_000_000}ms"

        }

        private fun mirrorWriteCommand(
            controller: GraphAnimationController,
            parameterStorage: MutableMap<String, Any>,
            graph: ParallelGraphInstance,
            write: GraphCommand.WriteParameter,
        ) {
            controller.mirrorGraphParameterWrite(parameterStorage, graph, write.name, write.value)

        }

        private fun mirrorGraphCommandWrite(
            controller: GraphAnimationController,
            graph: ParallelGraphInstance,
            name: String,
            value: Any?,
        ) {
            controller.mirrorGraphParameterWrite(controller.graphParameters, graph, name, value)

        }

        private fun resolvePredictIkPreStartAlignTargetBool(
            controller: GraphAnimationController,
            graph: ParallelGraphInstance,
            side: String,
        ): Boolean {
            // The prefixed key is passed first and the bare side key second, with false as the
            // default.
            return controller.readGraphBoolean(
                graph,
                false,
                "spark.predict_ik.$side.movement_window_active",
                "$side.movement_window_active",
            )

        }

        private fun resolvePredictIkPreStartAlignTarget(
            controller: GraphAnimationController,
            graph: ParallelGraphInstance,
            currentPos: Vec3,
            pathStartDistance: Double,
            detectionDistance: Double,
            side: String,
        ): PredictIkPreStartAlignTarget? {
            // Each ground point is read under a "spark.predict_ik.<side>." key and under a bare
            // "<side>." key; if either point is missing there is no target.
            val target =
                controller.readGraphVec3(
                    graph,
                    "spark.predict_ik.$side.target_ground",
                    "$side.target_ground",
                ) ?: return null
            val startGround =
                controller.readGraphVec3(
                    graph,
                    "spark.predict_ik.$side.start_ground",
                    "$side.start_ground",
                ) ?: return null
            val heightDelta = target.y - startGround.y
            // Only a step up of at least 0.08 between start and target ground qualifies; level or
            // downward steps and NaN or infinite deltas give null.
            if (!heightDelta.isFinite() || heightDelta < 0.08) {
                return null
            }

            // Remaining distance is horizontal only (x and z); height is ignored. Example: current
            // (0, y, 0) and target (3, y, 4) give 5.0.
            val remaining =
                sqrt(
                    (target.x - currentPos.x) * (target.x - currentPos.x) +
                        (target.z - currentPos.z) * (target.z - currentPos.z),
                )
            if (!remaining.isFinite()) {
                return null
            }
            // The target must lie strictly beyond pathStartDistance and no further than
            // detectionDistance, each with a 1e-4 tolerance, so a foot already on its path is not
            // re-aligned.
            if (remaining <= pathStartDistance + 1.0E-4 || remaining > detectionDistance + 1.0E-4) {
                return null
            }

            return PredictIkPreStartAlignTarget(
                side,
                target,
                startGround,
                remaining,
                heightDelta,
                "foot_target",
            )

        }

        private fun isPositiveFiniteStride(value: Float): Boolean {
            // NaN, infinities, zero, negatives and values up to 1e-4 are all rejected as strides.
            return value.isFinite() && value > 1.0E-4f

        }

        private fun markerNameOf(marker: AnimationSyncMarker): String {
            return marker.markerName

        }

        private fun markerNameMatches(
            markerName: String,
            marker: AnimationSyncMarker,
        ): Boolean {
            // Marker names are matched case-insensitively.
            return marker.markerName.equals(markerName, ignoreCase = true)

        }

        private fun markerTimeOf(marker: AnimationSyncMarker): Float {
            return marker.time

        }

        // A marker behind the current time is only reachable by wrapping around a looping clip.
        private fun deltaToNextMarker(
            currentTime: Float,
            loopMode: AnimationLoop,
            maxLength: Float,
            nextTime: Float,
        ): Float {
            val forwardDelta = nextTime - currentTime
            return when {
                // A marker at exactly the current time gives a delta of 0 rather than a full loop.
                forwardDelta >= 0.0f -> forwardDelta
                // Example: with maxLength 2.0, currentTime 1.8 and nextTime 0.3, the delta is 0.5.
                // The clamp keeps a currentTime beyond maxLength from producing a negative delta.
                loopMode == AnimationLoop.TRUE -> (maxLength - currentTime + nextTime).coerceAtLeast(0.0f)
                else -> 0.0f
            }

        }

        private fun readNonBlankGraphString(
            graphParametersSnapshot: Map<String, Any>,
            name: String,
        ): String? {
            // A missing key, or a value whose trimmed toString is blank, yields null; otherwise
            // the trimmed text is returned.
            return (graphParametersSnapshot[name] ?: return null).toString().trim().ifBlank { null }

        }

        private fun footPlantedAlpha(
            controller: GraphAnimationController,
            curves: Map<String, Float>,
            isLeft: Boolean,
            hitInfo: IkFootHitInfo,
        ): Float {
            // Foot bone names and lock signals are read from the playback controller when this is
            // called, so the result follows its current state.
            return resolveFootLockAlphaCore(
                curves,
                isLeft,
                hitInfo,
                controller.animController.leftFootBoneNameForIk,
                controller.animController.rightFootBoneNameForIk,
                controller.animController.ikLockSignalsSnapshot,
            )

        }

        private fun setRigPassGraphInstance(
            controller: GraphAnimationController,
            graph: ParallelGraphInstance?,
        ) {
            controller.rigPassGraphInstance = graph

        }

        private fun createRigPassContext(
            controller: GraphAnimationController,
            definition: ParallelGraphDefinition,
            teleporting: Boolean,
        ): GraphContext {
            return controller.createGraphContext(definition, teleporting)

        }

        private fun createRigPassResolver(
            controller: GraphAnimationController,
            definition: ParallelGraphDefinition,
            parameters: Map<String, Any>,
        ): ParameterResolver {
            return controller.createParameterResolver(definition, parameters)

        }

        private fun normalizeRigPassCurves(
            controller: GraphAnimationController,
            curves: Map<String, Float>,
        ): Map<String, Float> {
            return controller.normalizeCurves(curves)

        }

        private fun aliasNormalizedCurve(
            normalized: MutableMap<String, Float>,
            from: String,
            to: String,
        ) {
            // An existing value under the target name is never overwritten, and nothing is added
            // when the source curve is absent.
            if (normalized.containsKey(to)) {
                return
            }
            normalized[to] = normalized[from] ?: return

        }
    }

    private val logger = LoggerFactory.getLogger("AnimationGraph")
    /**
     * Graph parameter writes from graph commands are mirrored into this map by
     * mirrorGraphCommandWrite.
     */
    private var graphParameters: MutableMap<String, Any> = mutableMapOf()
    /**
     * Set through setRigPassGraphInstance; null when no rig-pass graph is assigned.
     */
    private var rigPassGraphInstance: ParallelGraphInstance? = null

}

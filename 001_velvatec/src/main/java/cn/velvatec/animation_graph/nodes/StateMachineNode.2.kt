package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.definition.StateDefinition
import cn.velvatec.animation_graph.definition.StateMachineDefinition
import cn.velvatec.animation_graph.definition.TransitionDefinition
import cn.velvatec.animation_graph.definition.TransitionLogicType
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.registry.GraphRegistry
import org.slf4j.LoggerFactory

class StateMachineNode : NodeInstance() {
    private var machine: StateMachineDefinition? = null
    private val stateWeights = mutableMapOf<String, Float>()
    private var currentStateId: String? = null
    private var stateElapsedTime = 0f

    private data class StateEntryBlendSnapshot(
        val previousStateId: String,
        val nextStateId: String,
        val pose: PoseData,
        val elapsedTime: Float = 0f,
        val duration: Float? = null
    )

    private data class PerBoneStateBlendData(
        val boneName: String,
        val weights: MutableMap<String, Float> = mutableMapOf()
    ) {
        fun accumulate(key: String, weight: Float) {
            weights[key] = (weights[key] ?: 0f) + weight
        }
    }

    private val activeTransitions = mutableListOf<ActiveTransitionEntry>()
    private var transitionSequence = 0L
    private val statesPendingZeroWeightUpdate = LinkedHashSet<String>()
    private var pendingTransitionRequest: PendingTransitionRequest? = null
    private val customPoseGraphInstances = mutableMapOf<String, ParallelGraphInstance>()
    private val customPoseGraphParameters = mutableMapOf<String, Map<String, Any?>>()
    private val stateGraphWarmupProgress = mutableMapOf<String, Pair<Int, Int>>()
    private var lastStableOutput: NodeOutput? = null
    private var stateEntryBlendSnapshot: StateEntryBlendSnapshot? = null
    private var lastStateEntryBlendTraceSignature: String = ""
    private var externallyReleased = false

    private fun resetToEntryState() {
        val m = machine ?: return
        currentStateId = m.entryStateId
        stateElapsedTime = 0f
        activeTransitions.clear()
        pendingTransitionRequest = null
        statesPendingZeroWeightUpdate.clear()
        customPoseGraphInstances.clear()
        customPoseGraphParameters.clear()
        stateGraphWarmupProgress.clear()
        stateEntryBlendSnapshot = null
        lastStateEntryBlendTraceSignature = ""
        // Known state weights are zeroed, not removed, so every previously seen state keeps an
        // entry; the entry state is then set to full weight after its runtime is reset.
        stateWeights.keys.forEach { stateWeights[it] = 0f }
        lastStableOutput = null
        externallyReleased = false
        resetStateRuntime(m.entryStateId)
        stateWeights[m.entryStateId] = 1f
    }

    private fun nextTransitionEntryKey(transitionId: String): String {
        // The counter makes each entry key unique even when the same transition id is started
        // several times, e.g. "t1#3" then "t1#4".
        transitionSequence += 1
        return "$transitionId#$transitionSequence"
    }

    private fun createStateGraphInstance(state: StateDefinition, context: GraphContext): ParallelGraphInstance? {
        // States without a pose graph id get no subgraph instance, and an unregistered id is
        // logged and also yields null.
        val graphId = state.poseGraphId ?: return null
        val definition = GraphRegistry.get(graphId)
        if (definition == null) {
            logger.warn("StateMachineNode {}: 状态 {} 引用的 pose_graph {} 未在 GraphRegistry 中注册",
                this.definition.id, state.id, graphId)
            return null
        }

        if (logger.isDebugEnabled) {
            logger.debug(
                "[StateMachineStateGraph] node={} state={} graph={} blendSpaces={} nodes={}",
                this.definition.id,
                state.id,
                graphId,
                definition.blendSpaces.map { it.id },
                definition.nodes.size
            )
        }
        // State subgraphs share the parent instance's parameter storage and task executor, so
        // parameters written by the parent are visible inside each state graph.
        val sharedParams = this.graphInstance.parameterStorage
        val subContext = context.createSubContext(definition, emptyMap(), sharedParams)
        return ParallelGraphInstance(
            definition = definition,
            context = subContext,
            sharedTaskExecutor = this.graphInstance.getTaskExecutorRef(),
            sharedParameterStorage = sharedParams
        )
    }

    private fun shouldRedirectInterruptedTransition(
        interrupted: ActiveTransitionEntry,
        selected: TransitionDefinition,
        effectiveCurrentStateId: String?,
        targetStateId: String?
    ): Boolean {
        // Redirection only applies to a transition still in progress that is heading into the
        // state being left, and never when the new target is the state it started from.
        if (interrupted.alpha >= 1f) return false
        if (interrupted.nextStateId != effectiveCurrentStateId) return false
        if (interrupted.previousStateId == targetStateId) return false
        // 自定义姿态/自定义切换图过渡需要独立求值，不能被普通重定向覆盖。
        if (interrupted.logicType == TransitionLogicType.CUSTOM_POSE) return false
        if (selected.logicType == TransitionLogicType.CUSTOM_POSE) return false
        return true
    }

    private fun buildRedirectedTransitionEntry(
        interrupted: ActiveTransitionEntry,
        selected: TransitionDefinition,
        targetStateId: String?,
        duration: Float,
        logicType: TransitionLogicType
    ): ActiveTransitionEntry {
        val entryKey = nextTransitionEntryKey(selected.id)
        val resolvedCustomPoseGraphId =
            selected.customTransitionGraphId ?: selected.customPoseGraphId
        val stateMachineId = machine?.id ?: "unknown"
        logger.debug(
            "[StateMachineTransitionRedirect] node={} machine={} interrupted={} target={} redirected={}->{} alpha={} oldDuration={} newDuration={}",
            definition.id,
            stateMachineId,
            "${interrupted.previousStateId}->${interrupted.nextStateId}",
            "${selected.fromStateId}->${selected.toStateId}",
            interrupted.previousStateId,
            targetStateId,
            formatDebugFloat(interrupted.alpha),
            formatDebugFloat(interrupted.duration),
            formatDebugFloat(duration),
        )
        // The redirected entry blends from the interrupted transition's origin state straight to
        // the new target, restarting alpha and elapsed time at zero.
        return ActiveTransitionEntry(
            transitionId = selected.id,
            entryKey = entryKey,
            previousStateId = interrupted.previousStateId,
            nextStateId = targetStateId,
            alpha = 0f,
            duration = duration,
            elapsedTime = 0f,
            blendMode = selected.blendMode,
            logicType = logicType,
            rootMotionSource = selected.rootMotionSource,
            customAlphaParam = selected.customAlphaParam,
            blendProfileId = selected.blendProfileId,
            customPoseGraphId = resolvedCustomPoseGraphId
        )
    }

    private fun captureStateEntryBlendSnapshot(
        previousStateId: String,
        nextStateId: String,
        m: StateMachineDefinition,
        context: GraphContext?,
        logicType: TransitionLogicType
    ) {
        // Only STANDARD transitions get an entry blend snapshot, and any other logic type clears
        // an existing one so stale poses are not reused.
        if (logicType != TransitionLogicType.STANDARD) {
            stateEntryBlendSnapshot = null
            return
        }

        // The last stable output is preferred over re-evaluating the previous state; if neither
        // yields a pose, no snapshot is taken and the old one is left unchanged.
        val pose = lastStableOutput?.pose ?: context?.let { ctx ->
            getStateOutput(previousStateId, m, ctx)?.pose
        } ?: return

        stateEntryBlendSnapshot = StateEntryBlendSnapshot(
            previousStateId = previousStateId,
            nextStateId = nextStateId,
            pose = pose.deepCopy()
        )
    }

    private fun resolveStateEntryBlendDuration(snapshot: StateEntryBlendSnapshot): Float? {
        if (snapshot.nextStateId != currentStateId) return null
        val data = statePlaybackData(snapshot.nextStateId)
        // A state's own positive, finite inTransitionTime takes precedence over any duration
        // already stored in the snapshot; zero, negative, NaN or infinite values fall back to the
        // stored one.
        return data?.inTransitionTime?.takeIf { it.isFinite() && it > 0f } ?: snapshot.duration
    }

    private fun advanceStateEntryBlendSnapshot(deltaTime: Float) {
        val snapshot = stateEntryBlendSnapshot ?: return
        // A snapshot only applies while its target state is still current; any later state change
        // discards it.
        if (snapshot.nextStateId != currentStateId) {
            stateEntryBlendSnapshot = null
            return
        }

        val duration = resolveStateEntryBlendDuration(snapshot)
        // Durations at or below 1e-4 count as an instant entry, so the snapshot is dropped instead
        // of being divided by in the alpha computation.
        if (duration != null && duration <= 1.0E-4f) {
            stateEntryBlendSnapshot = null
            return
        }

        val advanced = snapshot.copy(
            elapsedTime = (snapshot.elapsedTime + deltaTime).coerceAtLeast(0f),
            duration = duration ?: snapshot.duration
        )
        val resolvedDuration = advanced.duration
        // The snapshot is cleared once elapsed time reaches the duration; with no known duration
        // it stays alive and keeps accumulating time.
        stateEntryBlendSnapshot =
            if (resolvedDuration != null && advanced.elapsedTime >= resolvedDuration) null else advanced
    }

    private fun applyStateEntryBlendSnapshot(currentPose: PoseData): PoseData {
        val snapshot = stateEntryBlendSnapshot ?: return currentPose
        if (snapshot.nextStateId != currentStateId) {
            stateEntryBlendSnapshot = null
            return currentPose
        }

        val duration = resolveStateEntryBlendDuration(snapshot)
        if (duration == null || duration <= 1.0E-4f) {
            stateEntryBlendSnapshot = null
            return currentPose
        }

        // Entry blend fraction: with elapsedTime 0.1 and duration 0.25, alpha is 0.4, so the
        // snapshot pose contributes 60% and the live state pose 40%.
        val alpha = (snapshot.elapsedTime / duration).coerceIn(0f, 1f)
        if (alpha >= 1f) {
            stateEntryBlendSnapshot = null
            return currentPose
        }
        traceStateEntryBlend(snapshot, duration, alpha)
        // The resolved duration is written back so that later frames keep a duration even if the
        // state's inTransitionTime stops resolving.
        stateEntryBlendSnapshot = snapshot.copy(duration = duration)
        // The snapshot pose is the blend source and the current state pose the target, so alpha 0
        // shows only the frozen pose from before the switch.
        return snapshot.pose.blend(currentPose, alpha)
    }

    companion object {
        private val logger = LoggerFactory.getLogger(StateMachineNode::class.java)
    }
}

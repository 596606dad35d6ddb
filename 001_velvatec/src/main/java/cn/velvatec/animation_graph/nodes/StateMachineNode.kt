/*
 * Runs an inline animation state machine as one graph node. Initialization parses the machine
 * definition from the node's "machine" default parameter, builds per-state lookups and creates
 * nested graph instances for states that name a pose graph. Each update selects transitions from
 * the current state (chained up to a per-frame cap), advances the chain of active transitions,
 * turns the chain into local weights per state, then drives the nested state graphs, per-bone
 * data, custom-pose sub-graphs and the shared play-rate and result parameters. Evaluation reads
 * those weights and blends the states' poses, bone overrides, entry-snapshot cross-fade, root
 * motion and head look into one output. It then replaces the payload with lifecycle data.
 * stateWeights, activeTransitions and currentStateId are written by update and read by evaluate,
 * and stateGraphOutputCache is refilled by each evaluate, so update must run before evaluate
 * within a frame.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.ActiveAnimationTriggerData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.StateDefinition
import cn.velvatec.animation_graph.definition.StateMachineDefinition
import cn.velvatec.animation_graph.definition.StateMachineDefinitionParser
import cn.velvatec.animation_graph.definition.TransitionBlendMode
import cn.velvatec.animation_graph.definition.TransitionDefinition
import cn.velvatec.animation_graph.definition.TransitionLogicType
import cn.velvatec.animation_graph.definition.TransitionRootMotionSource
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import com.mojang.serialization.Dynamic
import net.minecraft.resources.ResourceLocation
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.AnimationFlowTrace
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.player.PlayerAnimationStallDiagnostics
import cn.velvatec.animation_graph.execution.GraphUpdateMode
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import cn.velvatec.animation_graph.data.HeadLookControlData
import cn.velvatec.animation_graph.debug.NestedGraphTimingDebugHook
import cn.velvatec.animation_graph.definition.PortDefinition
import kotlinx.coroutines.runBlocking
import cn.velvatec.animation_graph.binding.ParameterBinding
import cn.velvatec.animation_graph.definition.StateTransitionSwitchMode
import cn.velvatec.animation_graph.definition.TransitionRule
import cn.velvatec.animation_graph.definition.StateEventDefinition
import cn.velvatec.animation_graph.debug.StateMachineSnapshot
import cn.velvatec.animation_graph.debug.TransitionSnapshot
import cn.velvatec.animation_graph.execution.NoopGraphCommandSink
import cn.velvatec.animation_graph.integration.AnimationNotifyContext
import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.GraphNodeType
import cn.velvatec.animation_graph.definition.NodeDefinition

/**
 * Holds all runtime state for one machine instance. Every field below is per-node mutable state
 * that persists across frames until a reset, deactivate or destroy clears it.
 */
class StateMachineNode : NodeInstance() {
    /**
     * Declares a single capability, UPDATE_STATEFUL, in line with the node carrying transition,
     * timing and weight state from one frame to the next.
     */
    override val capabilities: Set<NodeCapability> = setOf(
        NodeCapability.UPDATE_STATEFUL,
    )

    /**
     * Parsed definition, or null when the parameter is missing, the entry state is not in the
     * state list, or parsing threw. Almost every entry point checks it first and returns early, an
     * empty pose or the base-class behaviour.
     */
    private var machine: StateMachineDefinition? = null

    /**
     * Local weight per state id, in definition order because it is a LinkedHashMap filled by the
     * state loop in onInitialize. Non-paused updates rebuild it so the values sum to 1 along the
     * transition chain. For example, a single link idle->walk at alpha 0.25 gives idle 0.75 and
     * walk 0.25.
     */
    private val stateWeights: MutableMap<String, Float> = LinkedHashMap()

    /**
     * Maps an input port name to the state it feeds. It is filled only for states that have a
     * non-blank pose port and no pose graph, and that are neither conduits nor sub-machine states.
     * computeChildWeight and shouldResetChildOnActivation read it.
     */
    private val stateIdByPortName: MutableMap<String, String> = LinkedHashMap()

    /** 已发出缺少姿态输入警告的状态 ID（避免每帧刷屏） */
    private val missingInputWarningStates: MutableSet<String> = mutableSetOf()

    /**
     * Deduplication keys for runtime warnings, such as "missing_param:<name>" or
     * "transition_value:<name>". Set.add returns true only the first time, so each distinct
     * problem logs once until onInitialize or onDestroy clears the set.
     */
    private val runtimeWarningKeys: MutableSet<String> = LinkedHashSet()

    /**
     * State ids whose nested graph already ran an update pass this frame. It is cleared at the
     * start of every update, and prepareStateGraphForEvaluateIfNeeded checks it to avoid a second
     * pass during evaluation.
     */
    private val stateGraphsPreparedThisFrame: MutableSet<String> = mutableSetOf()

    /**
     * The state the machine most recently switched into. While a chain is active this is the
     * chain's final target, not necessarily the state with the largest weight.
     */
    private var currentStateId: String? = null

    /**
     * Seconds spent in currentStateId. It is reset to 0 on every switch and on entry reset. It
     * feeds the one-frame minimum dwell check, TimeRemaining rules, the WAIT_PLAY_TIME fallback
     * and the lifecycle "elapsed" value.
     */
    private var stateElapsedTime: Float = 0f

    /**
     * Set when onActivate or an accepted trigger has already reset to the entry state, so the
     * first-relevant-frame branch in onUpdateInternal does not reset and fire enter events a
     * second time.
     */
    private var activatedThisFrame: Boolean = false

    /** Whether the node was active when its previous update ended. */
    private var wasActiveLastFrame: Boolean = false

    // 多重过渡链: 按顺序排列, 从第一个开始处理
    private val activeTransitions: MutableList<ActiveTransitionEntry> = mutableListOf()

    /**
     * Defaults to 3 and is overwritten from the parsed definition. It caps how many switches the
     * selection loop may perform in one update.
     */
    private var maxTransitionsPerFrame: Int = 3

    /**
     * Monotonic counter that makes every transition entry key unique. It is also reported as the
     * lifecycle "sequence" when the child output supplies none.
     */
    private var transitionSequence: Long = 0L

    /**
     * Signature of the last stair-hold log line. Identical consecutive signatures are suppressed,
     * and the value returns to null when nothing relevant is happening.
     */
    private var lastStairHoldTransitionLogKey: String? = null

    // 权重从阈值以上降到阈值以下的 stateId
    private val statesPendingZeroWeightUpdate: LinkedHashSet<String> = LinkedHashSet()

    /**
     * A selected transition whose switch mode is not NATURAL waits here until its condition holds.
     * It is bound to the state it was selected from, and dropped when the machine is no longer in
     * that state.
     */
    private var pendingTransitionRequest: PendingTransitionRequest? = null

    /** 逐骨骼混合权重缓存 */
    private val perBoneBlendData: MutableMap<String, PerBoneStateBlendData> = mutableMapOf()

    /**
     * One sub-graph instance per active CUSTOM_POSE transition, keyed by the entry's unique
     * entryKey. Instances are destroyed once their entry leaves the chain.
     */
    private val customPoseGraphInstances: MutableMap<String, ParallelGraphInstance> = LinkedHashMap()

    /**
     * Private parameter storage for each custom-pose instance, under the same entryKey. These
     * instances therefore do not share the parent's parameters, unlike the state graphs.
     */
    private val customPoseGraphParameters: MutableMap<String, MutableMap<String, Any>> = LinkedHashMap()

    /**
     * Nested graph instance per state id, for states with a poseGraphId. They are created eagerly
     * in onInitialize and lazily again on demand, reset on state re-entry, and destroyed in
     * onDestroy.
     */
    private val stateGraphInstances: MutableMap<String, ParallelGraphInstance> = LinkedHashMap()

    /**
     * Builds a new list on each call, holding state graphs first and then custom-pose graphs.
     */
    override fun nestedGraphInstances(): Collection<ParallelGraphInstance> =
        buildList {
            addAll(stateGraphInstances.values)
            addAll(customPoseGraphInstances.values)
        }

    // 状态 id → 状态定义的快速查找缓存
    private val stateDefinitionsById: MutableMap<String, StateDefinition> = mutableMapOf()

    /**
     * Outputs of individual states. Evaluation clears it at its start and getStateOutput fills it,
     * so each state is evaluated at most once per evaluate. During update it still holds the
     * previous evaluate's outputs, unless warm evaluation or a state reset replaced or removed
     * them.
     */
    private val stateGraphOutputCache: MutableMap<String, NodeOutput> = LinkedHashMap()

    /**
     * Resume point per state for sliced warmup, stored as (next layer index, next node index). It
     * is removed once a slice completes or a normal update pass runs.
     */
    private val stateGraphWarmupProgress = mutableMapOf<String, Pair<Int, Int>>()

    /**
     * The last output produced by a non-paused evaluate, or the first output while paused. Pause,
     * release and warmup preload reuse it, and it is the preferred source pose for the entry-blend
     * snapshot.
     */
    private var lastStableOutput: NodeOutput? = null

    /**
     * Frozen pose captured at a STANDARD switch. It is cross-faded into the new state's live pose
     * over that state's inTransitionTime.
     */
    private var stateEntryBlendSnapshot: StateEntryBlendSnapshot? = null

    /**
     * Last traced entry-blend signature, used to skip identical trace lines.
     */
    private var lastStateEntryBlendTraceSignature: String = ""

    /**
     * Set when an update sees playbackRelease. While it is set, evaluate returns the released
     * output. It is cleared once an update arrives with positive weight and no release flag.
     */
    private var externallyReleased: Boolean = false

    /**
     * Trigger accepted during the current evaluate. onUpdateEvaluate attaches it to the output
     * under the "trigger" key and resets it to null at the start of each evaluate.
     */
    private var pendingActionTriggerOutput: ActiveAnimationTriggerData? = null

    /**
     * Produces a per-machine parameter name. For example, machine id "air_locomotion" yields
     * "stateMachine.playRate.air_locomotion", and a missing machine yields a placeholder id.
     */
    private fun getScopedPlayRateParamName(): String {
        val machineId = machine?.id ?: "__unknown_machine__"
        return "stateMachine.playRate.$machineId"
    }

    /**
     * Any failure leaves machine null, which turns the node into an empty-pose source. Success
     * resets to the entry state, so a re-initialized node starts fresh.
     */
    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        // The parameter is expected as a serialization Dynamic. When it is absent, the node logs
        // and stays disabled.
        val dynamic = definition.defaultParams["machine"] as Dynamic<*>?
        if (dynamic == null) {
            logger.error("StateMachineNode ${definition.id}: 缺少 machine 参数")
            machine = null
            return
        }

        try {
            // Parse errors throw and are handled by the catch below, which also leaves machine
            // null.
            val parsed = StateMachineDefinitionParser.fromDynamic(dynamic)
            // An entry id that names no state would leave the machine with no valid starting
            // weight, so the whole definition is rejected.
            if (parsed.states.none { it.id == parsed.entryStateId }) {
                logger.error("StateMachineNode ${definition.id}: entry_state_id '${parsed.entryStateId}' 不在 states 列表中")
                machine = null
                return
            }

            machine = parsed
            // The cap comes from the definition, so each machine can allow a different number of
            // chained switches per update.
            maxTransitionsPerFrame = parsed.maxTransitionsPerFrame
            // Clears the lookups and caches so a re-initialization does not keep entries that
            // belonged to the previous definition.
            stateWeights.clear()
            stateIdByPortName.clear()
            stateDefinitionsById.clear()
            runtimeWarningKeys.clear()
            stateGraphInstances.clear()
            stateGraphOutputCache.clear()
            stateGraphWarmupProgress.clear()
            // Every state gets a 0 weight slot and a lookup entry, including conduits, so later
            // weight writes and lookups by id always find a key.
            for (state in parsed.states) {
                stateDefinitionsById[state.id] = state
                stateWeights[state.id] = 0f
                // Conduits and sub-machine states get neither a pose port nor a state graph
                if (state.isConduit || state.subStateMachineId != null) continue
                // A pose graph takes precedence over a port. A state with both is read from its
                // graph, and its port is not registered here.
                if (state.posePortName.isNotBlank() && state.poseGraphId == null) {
                    stateIdByPortName[state.posePortName] = state.id
                }
                // If the graph id is not registered, no instance is stored. getStateOutput and
                // updateStateGraphs try to create it again later.
                if (state.poseGraphId != null) {
                    createStateGraphInstance(state, context)?.let { instance ->
                        stateGraphInstances[state.id] = instance
                    }
                }
            }
            // Puts full weight on the entry state and resets its runtime before the first update.
            resetToEntryState()
            logger.debug("StateMachineNode ${definition.id} 初始化成功: machineId=${parsed.id}")
        } catch (e: Exception) {
            logger.error("StateMachineNode ${definition.id}: 解析 StateMachineDefinition 失败", e)
            machine = null
        }
    }

    /**
     * Pairs a waiting transition with the state it was selected from, so the request can be
     * dropped once the machine has left that state.
     */
    private data class PendingTransitionRequest(
        val transition: TransitionDefinition,
        val fromStateId: String,
    )

    /**
     * One link of the transition chain. elapsedTime and alpha are mutated in place on each update.
     * entryKey is unique per activation, so re-entering the same transition id gets a fresh
     * custom-pose sub-graph.
     */
    internal data class ActiveTransitionEntry(
        val transitionId: String,
        val entryKey: String,
        val previousStateId: String,
        val nextStateId: String,
        var elapsedTime: Float,
        val duration: Float,
        var alpha: Float,
        val blendMode: TransitionBlendMode,
        val logicType: TransitionLogicType,
        val rootMotionSource: TransitionRootMotionSource,
        val customAlphaParam: String?,
        val blendProfileId: String?,
        val customPoseGraphId: ResourceLocation?,
    )

    /**
     * duration starts as null and is filled from the next state's inTransitionTime once that data
     * becomes readable.
     */
    private data class StateEntryBlendSnapshot(
        val previousStateId: String,
        val nextStateId: String,
        val pose: PoseData,
        val elapsedTime: Float = 0f,
        val duration: Float? = null
    )

    /**
     * Per-bone weights keyed "transition_<previous>_<next>". Values are transition alpha
     * multiplied by the blend profile's bone scale.
     */
    private data class PerBoneStateBlendData(
        val boneName: String,
        val weights: MutableMap<String, Float> = mutableMapOf()
    ) {
        /**
         * A missing key counts as 0, so two links with the same previous and next states add up.
         * For example, 0.3 and 0.2 give 0.5.
         */
        fun accumulate(key: String, weight: Float) {
            weights[key] = (weights[key] ?: 0f) + weight
        }
    }

    /**
     * Full restart at the entry state. It clears the chain, any pending request, the snapshot,
     * custom-pose bookkeeping, warmup progress and the cached stable output, then leaves only the
     * entry state weighted.
     */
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
        // Every state is zeroed before the entry state is set to 1, so no weight left from an
        // earlier chain survives the reset.
        stateWeights.keys.forEach { stateWeights[it] = 0f }
        lastStableOutput = null
        externallyReleased = false
        // Only the entry state's graph, cached output and clip timer are reset. Other state graphs
        // keep their internal state until they are entered again with zero weight.
        resetStateRuntime(m.entryStateId)
        stateWeights[m.entryStateId] = 1f
    }

    /**
     * Produces keys such as "idle_to_walk#7". The counter makes two activations of one transition
     * distinct.
     */
    private fun nextTransitionEntryKey(transitionId: String): String {
        transitionSequence += 1
        return "$transitionId#$transitionSequence"
    }

    /**
     * Looks the graph up in GraphRegistry and returns null with a warning when it is not
     * registered.
     */
    private fun createStateGraphInstance(state: StateDefinition, context: GraphContext): ParallelGraphInstance? {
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
        // The sub-context and the new instance share the parent graph's parameter storage and task
        // executor, so state graphs read and write the same parameters as the machine.
        val sharedParams = this.graphInstance.parameterStorage
        val subContext = context.createSubContext(definition, emptyMap(), sharedParams)
        return ParallelGraphInstance(
            definition = definition,
            context = subContext,
            taskExecutor = this.graphInstance.getTaskExecutorRef(),
            sharedParameterStorage = sharedParams
        )
    }

    /**
     * Decides whether the newly selected transition replaces the last chain link instead of being
     * appended after it.
     */
    private fun shouldRedirectInterruptedTransition(
        interrupted: ActiveTransitionEntry,
        selected: TransitionDefinition,
        effectiveCurrentStateId: String?,
        targetStateId: String?
    ): Boolean {
        // Redirect only applies while the last link is still blending, that link leads into the
        // current state, and the new target is not the link's own source. For example, with A->B
        // at alpha 0.4 and current state B, selecting B->C turns the link into A->C. Selecting
        // B->A appends a new link instead.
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
        targetStateId: String,
        duration: Float,
        logicType: TransitionLogicType
    ): ActiveTransitionEntry {
        val entryKey = nextTransitionEntryKey(selected.id)
        // The custom transition graph id takes precedence over the custom pose graph id.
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
        // The redirected link keeps the interrupted source as its previous state and restarts at
        // alpha 0. B therefore drops out of the chain weights immediately.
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

    /**
     * Freezes the pose that was visible when a switch happens, so applyStateEntryBlendSnapshot can
     * fade from it into the new state.
     */
    private fun captureStateEntryBlendSnapshot(
        previousStateId: String,
        nextStateId: String,
        m: StateMachineDefinition,
        context: GraphContext?,
        logicType: TransitionLogicType
    ) {
        // Only STANDARD transitions get an entry cross-fade. Any other logic type clears an
        // existing snapshot.
        if (logicType != TransitionLogicType.STANDARD) {
            stateEntryBlendSnapshot = null
            return
        }

        // Prefers the machine's last whole output and falls back to evaluating the previous state
        // directly. When neither yields a pose, any earlier snapshot is left as it was.
        val pose = lastStableOutput?.pose ?: context?.let { ctx ->
            getStateOutput(previousStateId, m, ctx)?.pose
        } ?: return

        // deepCopy keeps the snapshot independent of later changes to the source pose object.
        stateEntryBlendSnapshot = StateEntryBlendSnapshot(
            previousStateId = previousStateId,
            nextStateId = nextStateId,
            pose = pose.deepCopy()
        )
    }

    /**
     * Returns null once the snapshot's target is no longer the current state.
     */
    private fun resolveStateEntryBlendDuration(snapshot: StateEntryBlendSnapshot): Float? {
        if (snapshot.nextStateId != currentStateId) return null
        val data = statePlaybackData(snapshot.nextStateId)
        // The next state's playback data wins if its inTransitionTime is finite and positive.
        // Otherwise the duration already stored in the snapshot, possibly null, is used.
        return data?.inTransitionTime?.takeIf { it.isFinite() && it > 0f } ?: snapshot.duration
    }

    /**
     * Runs once per non-paused update after the state graphs were updated. It adds deltaTime and
     * drops the snapshot when the target changed, the duration is effectively zero, or the fade
     * has finished.
     */
    private fun advanceStateEntryBlendSnapshot(deltaTime: Float) {
        val snapshot = stateEntryBlendSnapshot ?: return
        if (snapshot.nextStateId != currentStateId) {
            stateEntryBlendSnapshot = null
            return
        }

        val duration = resolveStateEntryBlendDuration(snapshot)
        // Durations at or below 1.0E-4 count as no fade at all.
        if (duration != null && duration <= 1.0E-4f) {
            stateEntryBlendSnapshot = null
            return
        }

        // elapsedTime never goes below 0, even with a negative deltaTime. The resolved duration is
        // stored when available.
        val advanced = snapshot.copy(
            elapsedTime = (snapshot.elapsedTime + deltaTime).coerceAtLeast(0f),
            duration = duration ?: snapshot.duration
        )
        val resolvedDuration = advanced.duration
        // For example, with inTransitionTime 0.2 and deltaTime 0.05, the fourth update reaches
        // elapsed 0.2 and clears the snapshot. With duration still unknown, the snapshot is kept.
        stateEntryBlendSnapshot =
            if (resolvedDuration != null && advanced.elapsedTime >= resolvedDuration) null else advanced
    }

    /**
     * Blends from the frozen snapshot toward the live pose. If no usable duration exists at
     * evaluate time, the snapshot is dropped instead of being applied.
     */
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

        // For example, elapsed 0.05 over duration 0.2 gives alpha 0.25, meaning a quarter of the
        // way from the frozen pose to the live pose.
        val alpha = (snapshot.elapsedTime / duration).coerceIn(0f, 1f)
        if (alpha >= 1f) {
            stateEntryBlendSnapshot = null
            return currentPose
        }
        traceStateEntryBlend(snapshot, duration, alpha)
        // Stores the resolved duration so later advances keep it even if playback data becomes
        // unreadable.
        stateEntryBlendSnapshot = snapshot.copy(duration = duration)
        // The live pose is the blend target, so alpha 0 shows only the snapshot.
        return snapshot.pose.blend(currentPose, alpha)
    }

    /**
     * Trace output only. It requires both the animation-flow trace flag and debug logging.
     */
    private fun traceStateEntryBlend(
        snapshot: StateEntryBlendSnapshot,
        duration: Float,
        alpha: Float
    ) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return

        val machineId = machine?.id ?: "unknown"
        // The signature includes elapsed time and alpha formatted to three decimals, so a line is
        // logged only when the fade state visibly changes.
        val signature = listOf(
            definition.id,
            machineId,
            snapshot.previousStateId,
            snapshot.nextStateId,
            formatDebugFloat(snapshot.elapsedTime),
            formatDebugFloat(duration),
            formatDebugFloat(alpha)
        ).joinToString("|")

        // 与上次输出相同则不重复记录
        if (signature == lastStateEntryBlendTraceSignature) return
        lastStateEntryBlendTraceSignature = signature

        logger.debug(
            "[AnimFlow:StateEntryBlend] node={} machine={} from={} to={} elapsed={} duration={} alpha={} snapshotBones={}",
            definition.id,
            machineId,
            snapshot.previousStateId,
            snapshot.nextStateId,
            formatDebugFloat(snapshot.elapsedTime),
            formatDebugFloat(duration),
            formatDebugFloat(alpha),
            snapshot.pose.boneTransforms.size
        )
    }

    /**
     * Resets to the entry state and fires its enter events.
     */
    override fun onActivate() {
        val m = machine ?: return
        logger.debug("StateMachineNode ${definition.id}: onActivate 触发，重置到 entry state '${m.entryStateId}'")
        resetToEntryState()
        triggerEnterEvents(m.entryStateId)
        // Prevents onUpdateInternal from treating the same frame as a fresh entry and resetting
        // again.
        activatedThisFrame = true
    }

    /**
     * Wraps the real update with timing. Updates taking 50 ms or more are reported to the stall
     * diagnostics with a summary of the machine state.
     */
    override fun onUpdate(context: UpdateContext) {
        val startNanos = System.nanoTime()
        try {
            onUpdateInternal(context)
        } finally {
            // Runs even when the update throws, so the next frame's first-entry check sees the
            // right history.
            wasActiveLastFrame = isActive
            val durationNanos = System.nanoTime() - startNanos
            // 仅记录耗时达到 50ms 的更新
            if (durationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context.graphContext,
                    graphInstance.definition.id,
                    "state_machine.onUpdate",
                    durationNanos,
                    stateMachineTraceDetail(context)
                )
            }
        }
    }

    /**
     * One frame of machine logic. It handles the idle guard, the base update, first entry,
     * release, pause, transition selection, chain blending, weight rebuild and then the side
     * updates, in that order.
     */
    private fun onUpdateInternal(context: UpdateContext) {
        // Cleared first so evaluate re-prepares any state graph that this update does not touch.
        stateGraphsPreparedThisFrame.clear()
        // Without a definition, only the base-class update runs.
        val m = machine ?: run { super.onUpdate(context); return }

        // A forced update with near-zero weight and no restart or release marks the node inactive
        // and returns without touching transitions, weights or timers.
        val sharedIdleGuard = context.forceUpdate &&
            context.weight <= 0.0001f &&
            !context.playbackRestart &&
            !context.playbackRelease
        if (sharedIdleGuard) {
            activatedThisFrame = false
            isActive = false
            return
        }

        // Captured before the base update so the first-entry check below can tell whether the node
        // was already active this frame.
        val wasActiveBeforeUpdate = isActive
        measureStateMachineUpdateStage(context, "super") {
            super.onUpdate(context)
        }
        // The check reads isActive as it stands after the base update. An inactive node does no
        // machine work.
        if (!isActive) {
            activatedThisFrame = false
            return
        }
        // Receiving real weight without a release flag lifts an earlier external release.
        if (!context.playbackRelease && context.weight > 0.0001f) {
            externallyReleased = false
        }

        // 首次激活: 如果两帧都不是活跃状态, 说明这次是首次进入
        val firstRelevantThisFrame = !wasActiveLastFrame && !wasActiveBeforeUpdate && !activatedThisFrame
        // Inactive at the end of the last update, inactive before this one, and not already reset
        // by onActivate or a trigger means a fresh entry. The machine restarts at the entry state.
        if (firstRelevantThisFrame) {
            val entryStateId = m.entryStateId
            resetToEntryState()
            triggerEnterEvents(entryStateId)
        }
        // The flag only needs to survive until this point of the same frame.
        activatedThisFrame = false

        // A null current state zeroes all weights and skips the rest of the frame.
        val currentBefore = currentStateId ?: run {
            // 状态权重清零
            stateWeights.keys.forEach { stateWeights[it] = 0f }
            return
        }
        val graphContext = context.graphContext

        // 外部释放: 清空待处理请求、快照与缓存, 只更新子图与结果
        if (context.playbackRelease) {
            // Transition selection and time advance are skipped, so the weights stay where they
            // were while the sub-graphs, per-bone data and parameters still update.
            externallyReleased = true
            pendingTransitionRequest = null
            stateEntryBlendSnapshot = null
            stateGraphOutputCache.clear()
            measureStateMachineUpdateStage(context, "release.stateGraphs") {
                updateStateGraphs(context)
            }
            measureStateMachineUpdateStage(context, "release.perBone") {
                updatePerBoneBlendData(context)
            }
            measureStateMachineUpdateStage(context, "release.syncParams") {
                updateSyncGroupParameters()
            }
            measureStateMachineUpdateStage(context, "release.customPose") {
                updateCustomPoseTransitions(context)
            }
            measureStateMachineUpdateStage(context, "release.resultFlag") {
                updateResultStateFlag()
            }
            return
        }

        // Pause writes play rate 0 and updates the sub-graphs with zero time and REUSE mode.
        // stateElapsedTime, the chain and the weights do not advance.
        if (isTransitionPauseActive(context, graphContext)) {
            measureStateMachineUpdateStage(context, "pause.playRate") {
                updatePausedPlayRate()
            }
            // The copied context is used for every paused sub-step, so nested graphs also see no
            // elapsed time.
            val pausedContext = context.copy(
                deltaTime = 0f,
                animationDeltaTime = 0f,
                updateMode = GraphUpdateMode.REUSE
            )
            measureStateMachineUpdateStage(pausedContext, "pause.stateGraphs") {
                updateStateGraphs(pausedContext)
            }
            measureStateMachineUpdateStage(pausedContext, "pause.perBone") {
                updatePerBoneBlendData(pausedContext)
            }
            measureStateMachineUpdateStage(pausedContext, "pause.syncParams") {
                updateSyncGroupParameters()
            }
            measureStateMachineUpdateStage(pausedContext, "pause.customPose") {
                updateCustomPoseTransitions(pausedContext)
            }
            measureStateMachineUpdateStage(pausedContext, "pause.resultFlag") {
                updateResultStateFlag()
            }
            return
        }

        // The same deltaTime drives state time here and the chain, and the entry snapshot, further
        // down.
        val deltaTime = context.deltaTime
        // Advanced before selection so the minimum-dwell and TimeRemaining checks see this frame's
        // time.
        stateElapsedTime += deltaTime

        // ======== 多重过渡触发 (次数限制) ========
        var transitionCountThisFrame = 0
        val transitionLoopStartNanos = System.nanoTime()
        // Each pass asks for one transition out of the state reached so far. The loop stops when
        // none is found, when the target equals the current state, or when the per-frame cap is
        // reached. With cap 3, A->B->C->D can happen in one update, and a fourth hop waits.
        do {
            var bFoundValidTransition = false

            // Reads currentStateId again on every pass, so chained hops start from the state the
            // previous pass switched into.
            val fromStateId = currentStateId ?: currentBefore
            val selected = selectTransitionForCurrentFrame(fromStateId = fromStateId, updateContext = context)
            if (selected != null) {
                var effectiveCurrentStateId = currentStateId ?: currentBefore
                val targetStateId = selected.toStateId
                // A transition back into the current state is ignored and also ends the loop,
                // because no valid transition was recorded.
                if (targetStateId == effectiveCurrentStateId) {
                    // no-op
                } else {
                    // Marks the pass as productive so the loop may try another hop.
                    bFoundValidTransition = true

                    // 记录中断信息
                    if (activeTransitions.isNotEmpty()) {
                        // Only the last link can be interrupted. Earlier links keep blending
                        // underneath it.
                        val lastTransition = activeTransitions.last()
                        if (lastTransition.alpha < 1.0f) {
                            logger.debug("StateMachineNode ${definition.id}: 过渡被中断: ${lastTransition.previousStateId} -> ${lastTransition.nextStateId} (alpha=${lastTransition.alpha})")
                        }
                    }

                    // The fixed 0.0001 s duration means that any deltaTime of at least 0.0001
                    // drives a non-custom-alpha link to alpha 1 in the chain advance of this same
                    // update. Visible smoothing then comes from the entry snapshot.
                    val duration = computeTransitionDuration()
                    val effectiveLogicType = selected.logicType

                    // 调试日志: 转换详情
                    if (m.id == "ground_locomotion" &&
                        DbeRuntimeDiagnostics.playerInputTraceEnabled() &&
                        logger.isInfoEnabled
                    ) {
                        // Info-level trace limited to the "ground_locomotion" machine when player
                        // input tracing is enabled.
                        logger.info(
                            "[LocomotionChainTrace] stage=state_transition node={} machine={} transition={} " +
                                "from={} to={} elapsed={} duration={} logic={} weights={}",
                            definition.id,
                            m.id,
                            selected.id,
                            effectiveCurrentStateId,
                            targetStateId,
                            formatDebugFloat(stateElapsedTime),
                            formatDebugFloat(duration),
                            effectiveLogicType,
                            activeStateWeightsDebug()
                        )
                    }

                    // 中断检查: 是否重定向最后一个活跃过渡
                    val interruptedEntry = activeTransitions.lastOrNull()?.let { entry ->
                        if (shouldRedirectInterruptedTransition(
                                interrupted = entry,
                                selected = selected,
                                effectiveCurrentStateId = effectiveCurrentStateId,
                                targetStateId = targetStateId
                            )
                        ) {
                            entry
                        } else {
                            null
                        }
                    }
                    // Replacing the last element keeps the chain length unchanged on a redirect.
                    if (interruptedEntry != null) {
                        activeTransitions[activeTransitions.lastIndex] = buildRedirectedTransitionEntry(
                            interrupted = interruptedEntry,
                            selected = selected,
                            targetStateId = targetStateId,
                            duration = duration,
                            logicType = effectiveLogicType
                        )
                    } else {
                        // A non-redirect appends a new link that starts at alpha 0 from the
                        // effective current state.
                        val entryKey = nextTransitionEntryKey(selected.id)
                        activeTransitions.add(
                            ActiveTransitionEntry(
                                transitionId = selected.id,
                                entryKey = entryKey,
                                previousStateId = effectiveCurrentStateId,
                                nextStateId = targetStateId,
                                elapsedTime = 0f,
                                duration = duration,
                                alpha = 0f,
                                blendMode = selected.blendMode,
                                logicType = effectiveLogicType,
                                rootMotionSource = selected.rootMotionSource,
                                customAlphaParam = selected.customAlphaParam,
                                blendProfileId = selected.blendProfileId,
                                customPoseGraphId = selected.customTransitionGraphId ?: selected.customPoseGraphId
                            )
                        )
                    }
                    // Captured before currentStateId changes, so the snapshot is taken from the
                    // state being left.
                    captureStateEntryBlendSnapshot(
                        previousStateId = effectiveCurrentStateId,
                        nextStateId = targetStateId,
                        m = m,
                        context = graphContext,
                        logicType = effectiveLogicType
                    )

                    // 状态切换 (完整 reset)
                    if (targetStateId != currentBefore) {
                        // Exit events go to the state the frame started in (currentBefore),
                        // because the comparison above uses that value rather than the
                        // intermediate state.
                        triggerExitEvents(currentBefore)
                        val targetStateDef = findStateDefinition(targetStateId)
                        // Uses last frame's weight for the target. A state that still carries
                        // weight, for example one fading out, keeps running without a reset or
                        // enter events unless it is marked alwaysResetOnEntry.
                        val currentWeight = stateWeights[targetStateId] ?: 0f
                        if (currentWeight <= 0f || targetStateDef?.alwaysResetOnEntry == true) {
                            resetStateInternal(targetStateId)
                            triggerEnterEvents(targetStateId)
                        }
                    }

                    // Commits the switch. A pending request is obsolete once the state changes,
                    // and state time restarts at 0.
                    currentStateId = targetStateId
                    pendingTransitionRequest = null
                    stateElapsedTime = 0f
                    // The optional debug hook receives each committed switch, including every hop
                    // of a chain.
                    graphInstance.debugHook?.onStateMachineTransition(
                        instance = graphInstance,
                        stateMachineNodeId = definition.id,
                        fromStateId = effectiveCurrentStateId,
                        toStateId = targetStateId,
                        logicType = effectiveLogicType.name
                    )
                    logStateMachineTransitionTrace(
                        m = m,
                        transition = selected,
                        fromStateId = effectiveCurrentStateId,
                        toStateId = targetStateId,
                        transitionLogic = effectiveLogicType,
                        graphContext = graphContext
                    )
                    // 转场事件写入 trace
                    PlayerAnimationStallDiagnostics.eventGraphContext(
                        graphContext,
                        graphInstance.definition.id,
                        "state_machine.transition"
                    ) {
                        "node=${definition.id} machine=${m.id} transition=${selected.id} " +
                            "from=$effectiveCurrentStateId to=$targetStateId logic=$effectiveLogicType " +
                            "duration=${formatDebugFloat(duration)} weights=${activeStateWeightsDebug()} " +
                            "activeTransitions=${activeTransitionsDebug()}"
                    }
                    // Counts only committed switches toward the per-frame cap.
                    transitionCountThisFrame++
                }
            }

            // Ends the loop after a pass that found nothing or after the cap is reached.
            if (!bFoundValidTransition || transitionCountThisFrame >= maxTransitionsPerFrame) {
                break
            }
        } while (true)
        // Records the whole selection loop if it was slow, with the number of switches made.
        PlayerAnimationStallDiagnostics.recordSlowGraphContext(
            graphContext,
            graphInstance.definition.id,
            "state_machine.update.transitionLoop",
            transitionLoopStartNanos
        ) {
            "transitions=$transitionCountThisFrame ${stateMachineTraceDetail(context)}"
        }

        // ======== 过渡链混合 ========
        for (entry in activeTransitions) {
            // Each link keeps its own clock. Its base fraction is elapsed over duration, clamped
            // to [0, 1].
            entry.elapsedTime += deltaTime
            // With duration 0.0001 and deltaTime 0.016, the fraction is already 1 on the first
            // update.
            val baseT = (entry.elapsedTime / entry.duration).coerceIn(0f, 1f)

            // For CUSTOM_ALPHA links, a graph parameter replaces elapsed time as the blend
            // position.
            fun resolveCustomAlphaT(): Float {
                val paramName = entry.customAlphaParam
                if (paramName.isNullOrBlank()) return baseT
                // Numbers and numeric strings are accepted. For example, "0.4" gives 0.4 and 1.7
                // is clamped to 1.
                val rawParam = getGraphParameter(paramName, graphContext)
                val finiteParam = when (rawParam) {
                    is Number -> rawParam.toFloat()
                    is String -> rawParam.toFloatOrNull()
                    else -> null
                }?.takeIf { it.isFinite() }
                // A finite value is clamped to [0, 1] and used directly. Otherwise the code warns
                // once per parameter name and falls back to the time-based fraction.
                if (finiteParam != null) return finiteParam.coerceIn(0f, 1f)
                if (runtimeWarningKeys.add("transition_value:$paramName")) {
                    logger.warn(
                        "StateMachineNode ${definition.id}: 自定义过渡参数 '${paramName}' 无法解析为 [0,1] 有限数值, 将回退为基于时间的 t"
                    )
                }
                return baseT
            }

            // Only CUSTOM_ALPHA links read the parameter. Every other logic type uses time.
            val t = if (entry.logicType == TransitionLogicType.CUSTOM_ALPHA) {
                resolveCustomAlphaT()
            } else {
                baseT
            }
            // The easing shapes t into alpha. All three modes map 0 to 0 and 1 to 1, so a finished
            // link is still detected by alpha >= 1.
            entry.alpha = when (entry.blendMode) {
                TransitionBlendMode.LINEAR -> t
                // Smoothstep. For example, t 0.25 gives 3*0.0625 - 2*0.015625 = 0.15625.
                TransitionBlendMode.CUBIC_IN_OUT -> 3f * t * t - 2f * t * t * t
                // Piecewise quadratic. For example, t 0.25 gives 0.125, and t 0.75 gives -1 +
                // 2.5*0.75 = 0.875.
                TransitionBlendMode.EASE_IN_OUT -> if (t < 0.5f) 2f * t * t else -1f + (4f - 2f * t) * t
            }
        }

        // 清除完成的过渡
        while (activeTransitions.isNotEmpty() && activeTransitions.first().alpha >= 1.0f) {
            // Only front links are pruned. A finished link behind an unfinished one stays until
            // everything before it completes.
            activeTransitions.removeAt(0)
        }

        // 构建权重
        val previouslyWeightedStates = stateWeights.filter { it.value > 0.0001f }.keys.toSet()
        // All weights are zeroed and rebuilt below. The set of states that had weight before was
        // taken first, to detect which states just dropped out.
        stateWeights.keys.forEach { stateWeights[it] = 0f }

        // With no chain, the current state gets full weight. A conduit current state gets none,
        // which leaves all weights at 0.
        if (activeTransitions.isEmpty()) {
            val stableStateId = currentStateId ?: currentBefore
            val stableStateDef = findStateDefinition(stableStateId)
            if (stableStateDef != null && !stableStateDef.isConduit) {
                // Conduits are skipped, so they never receive weight from this branch.
                stateWeights[stableStateId] = 1f
            }
        } else {
            // 链式权归一化
            var remainingWeight = 1.0f
            // Walks the chain front to back. Each link's previous state takes the remaining weight
            // times (1 - alpha), and the rest carries forward. For example, A->B at 0.5 then B->C
            // at 0.4 gives A 0.5, B 0.3 and C 0.2.
            activeTransitions.forEach { entry ->
                val previousWeight = remainingWeight * (1f - entry.alpha)
                stateWeights[entry.previousStateId] = previousWeight
                remainingWeight *= entry.alpha
            }
            // Whatever weight survives every link goes to the final target, so the weights sum to
            // 1.
            val finalStateId = activeTransitions.last().nextStateId
            stateWeights[finalStateId] = remainingWeight
        }

        // 本帧权重从阈值以上降到阈值以下的状态, 记入待零权重更新集合
        val newlyZeroWeightStates = previouslyWeightedStates.filter { stateWeights[it] ?: 0f <= 0.0001f }
        // States that just fell to near-zero weight are queued for one last zero-weight update of
        // their graphs.
        statesPendingZeroWeightUpdate.addAll(newlyZeroWeightStates)
        // Debug-only logging that returns at once unless the machine id is "ground_locomotion".
        logStairHoldTransitionDebug(m, graphContext)

        // State graphs are updated with the freshly rebuilt weights. This must follow the weight
        // rebuild and precede evaluation.
        measureStateMachineUpdateStage(context, "stateGraphs") {
            updateStateGraphs(context)
        }
        // Advances the entry fade only after the state graphs updated, so the next state's
        // playback data is current when its duration is resolved.
        measureStateMachineUpdateStage(context, "entryBlendSnapshot") {
            advanceStateEntryBlendSnapshot(deltaTime)
        }
        // Per-bone data reads the alphas that were just advanced.
        measureStateMachineUpdateStage(context, "perBone") {
            updatePerBoneBlendData(context)
        }
        measureStateMachineUpdateStage(context, "syncParams") {
            updateSyncGroupParameters()
        }
        // Creates, updates and destroys custom-pose sub-graphs to match the chain as it stands
        // after pruning.
        measureStateMachineUpdateStage(context, "customPose") {
            updateCustomPoseTransitions(context)
        }
        // Play rate is recomputed from the new weights. The paused and released paths do not
        // recompute it.
        measureStateMachineUpdateStage(context, "effectivePlayRate") {
            updateEffectivePlayRate()
        }
        measureStateMachineUpdateStage(context, "resultFlag") {
            updateResultStateFlag()
        }

        val mDebug = machine
        if (logger.isDebugEnabled && mDebug != null && mDebug.id == "air_locomotion") {
            val weightDetail = mapOf(
                "jump_start" to (stateWeights["jump_start"] ?: 0f),
                "fall" to (stateWeights["fall"] ?: 0f),
                "land_recovery" to (stateWeights["land_recovery"] ?: 0f)
            )
            val transitionDetail = activeTransitions.map { "${it.previousStateId}->${it.nextStateId}@${"%.2f".format(it.alpha)}" }
        }
    }

    /**
     * Drops the cached output and any release state, and writes play rate 1. The chain and weights
     * remain until the next activation resets them.
     */
    override fun onDeactivate() {
        super.onDeactivate()
        lastStableOutput = null
        externallyReleased = false
        pendingTransitionRequest = null
        stateEntryBlendSnapshot = null
        lastStateEntryBlendTraceSignature = ""
        // Writes 1.0 to both play-rate parameters so other readers do not keep a rate from the
        // last active frame.
        resetPlayRateParameter()
    }

    /**
     * Destroys every nested instance the node owns and clears the caches that reference them.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Instances are destroyed before the map is cleared, so no sub-graph is left running.
        stateGraphInstances.values.forEach { it.destroy() }
        stateGraphInstances.clear()
        stateGraphOutputCache.clear()
        runtimeWarningKeys.clear()
        stateEntryBlendSnapshot = null
        customPoseGraphInstances.values.forEach { it.destroy() }
        customPoseGraphInstances.clear()
        customPoseGraphParameters.clear()
    }

    /**
     * Collects playback instances from state graphs whose combined local and node weight is above
     * EPSILON, plus custom-pose sub-graphs. If nothing was collected, it falls back to the entry
     * state's graph.
     */
    override fun getAnimationInstancesForRootMotion(): Collection<AnimationPlaybackInstance> {
        val current = machine ?: return emptyList()
        val collected = mutableListOf<AnimationPlaybackInstance>()
        for ((stateId, localWeight) in stateWeights) {
            // The local weight is multiplied by the node's own weight. For example, local 0.5 with
            // node weight 0.0001 gives 0.00005, which is skipped.
            if (localWeight * weight <= EPSILON) continue
            stateGraphInstances[stateId]?.let { instance ->
                collected.addAll(instance.collectAnimationInstancesForRootMotion())
            }
        }
        // Custom-pose sub-graphs contribute regardless of state weights.
        for (entry in activeTransitions) {
            if (entry.logicType == TransitionLogicType.CUSTOM_POSE) {
                customPoseGraphInstances[entry.entryKey]?.let { instance ->
                    collected.addAll(instance.collectAnimationInstancesForRootMotion())
                }
            }
        }
        // States fed by input ports have no graph instance, so they never contribute here.
        if (collected.isNotEmpty()) return collected
        return stateGraphInstances[current.entryStateId]?.let { instance ->
            instance.collectAnimationInstancesForRootMotion()
        } ?: emptyList()
    }

    /**
     * For ports that feed a state, reports the state's local weight, so upstream nodes only run
     * for weighted states. Unmapped ports keep the base-class weighting.
     */
    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        val current = machine ?: return super.computeChildWeight(targetPort, updateContext)
        // An inactive node or a non-positive outer weight silences every child port.
        if (!isActive) return 0f
        val effectiveWeight = updateContext.weight
        if (effectiveWeight <= 0f) return 0f
        // Ports that do not feed a state defer to the base class.
        val stateId = stateIdByPortName[targetPort] ?: return super.computeChildWeight(targetPort, updateContext)
        val localWeight = stateWeights[stateId] ?: 0f
        // The outer weight only gates the result. The returned value is the local weight, with
        // values at or below EPSILON reported as 0.
        return if (localWeight <= EPSILON) 0f else localWeight
    }

    /**
     * Asks the upstream child to reset on activation only for a port-fed, non-conduit state marked
     * alwaysResetOnEntry.
     */
    override fun shouldResetChildOnActivation(targetPort: String, updateContext: UpdateContext): Boolean {
        val current = machine ?: return false
        if (!isActive) return false
        val stateId = stateIdByPortName[targetPort] ?: return false
        val state = current.states.find { it.id == stateId } ?: return false
        val isConduit = state.isConduit || state.subStateMachineId != null
        // Conduits and sub-machine states never reset their input.
        return !isConduit && state.alwaysResetOnEntry
    }

    /**
     * A warmup preload pass returns the cached output without evaluating. Otherwise the trigger
     * input is processed before evaluation, so a restart it causes is already visible in this
     * frame's pose.
     */
    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        if (updateContext.warmupPreload) {
            return warmupPreloadOutput()
        }
        pendingActionTriggerOutput = null
        // May reset the machine to its entry state and record the trigger for attachment.
        handleActionTrigger(context)
        val trigger = pendingActionTriggerOutput
        val output = onEvaluate(context)
        return attachTrigger(output, trigger)
    }

    /**
     * Reuses the last stable pose with zero root motion and attaches lifecycle data derived from
     * that output. With no previous output, the pose is empty.
     */
    private fun warmupPreloadOutput(): NodeOutput {
        val previous = lastStableOutput
        val data = stateMachineLifecycleData(previous)
        return (previous?.pose ?: PoseData.empty())
            .let { NodeOutput.fromPose(it, RootMotionData.ZERO, headLookControl = previous?.headLookControl) }
            .copy(anyValue = data.toMap())
    }

    /**
     * Copies the existing payload map with string keys and adds the trigger under "trigger". A
     * payload that is not a map is replaced by a map holding only the trigger.
     */
    private fun attachTrigger(output: NodeOutput, trigger: ActiveAnimationTriggerData?): NodeOutput {
        if (trigger == null) return output
        // Keys are converted with toString, so a non-string key such as 3 becomes "3".
        val baseMap = (output.anyValue as? Map<*, *>)
            ?.entries
            ?.associateTo(mutableMapOf<String, Any?>()) { (key, value) ->
                key.toString() to value
            }
            ?: mutableMapOf()
        baseMap["trigger"] = trigger.toMap()
        return output.copy(anyValue = baseMap)
    }

    /**
     * Builds the lifecycle data exposed by this state machine, taking values from the
     * child output when present and from the machine's own state otherwise.
     */
    private fun stateMachineLifecycleData(output: NodeOutput?): ActiveAnimationData {
        // Child lifecycle data comes from the state output's payload and is null when the payload
        // carries none.
        val child = ActiveAnimationData.fromAny(output?.anyValue)
        val current = machine
        val hasState = currentStateId != null
        val transitioning = activeTransitions.isNotEmpty()
        // True when any transition in the definition starts from the current state, whether or not
        // it is currently satisfied.
        val hasOutgoingTransitions = currentStateId?.let { stateId ->
            current?.transitions?.any { it.fromStateId == stateId } == true
        } ?: false
        val childActive = child?.active ?: false
        // Requires a current state, and then any of the following: an active child; no child data
        // with node weight or a running chain; a running chain; or possible outgoing transitions.
        // A state whose clip has finished therefore stays active while it still has exits.
        val active = hasState && (childActive || (child == null && (weight > EPSILON || transitioning)) || transitioning || hasOutgoingTransitions)
        // Only a state with no exits and no running chain can report finished, and only when its
        // child says so.
        val finished = !transitioning && !hasOutgoingTransitions && (child?.finished ?: false)
        // The same rule as finished, except that missing child data defaults to being able to
        // exit.
        val canExit = !transitioning && !hasOutgoingTransitions && (child?.canExit ?: true)
        // Weight exposed to consumers, chosen in order: inactive, idle-with-exits, child weight,
        // node weight.
        val exposedWeight = when {
            !active -> 0f
            // A state with exits but an inactive child reports the node weight, or 1 when that
            // weight is at or below EPSILON. For example, node weight 0 gives 1.
            hasOutgoingTransitions && !childActive -> weight.coerceIn(0f, 1f).takeIf { it > EPSILON } ?: 1f
            // Child weight is clamped into [0, 1].
            child != null -> child.weight.coerceIn(0f, 1f)
            weight > EPSILON -> weight.coerceIn(0f, 1f)
            else -> 0f
        }
        return ActiveAnimationData(
            active = active,
            started = child?.started ?: active,
            finished = finished,
            canExit = canExit,
            sequence = child?.sequence ?: transitionSequence,
            name = child?.name?.takeIf { it.isNotBlank() } ?: currentStateId.orEmpty(),
            source = "state_machine",
            token = child?.token ?: "",
            priority = child?.priority ?: 0,
            weight = exposedWeight,
            elapsed = child?.elapsed ?: stateElapsedTime,
            remaining = child?.remaining ?: 0f,
            progress = child?.progress ?: 0f,
            playbackMode = child?.playbackMode ?: "loop",
            phase = when {
                // Phase follows the same precedence: inactive, then exiting when finished, then
                // playing while exits exist but the child is idle, then the child's own phase.
                !active -> "inactive"
                finished -> "exiting"
                hasOutgoingTransitions && !childActive -> "playing"
                else -> child?.phase ?: "playing"
            },
            exitReason = if (finished) child?.exitReason ?: "" else "",
            inTransitionTime = child?.inTransitionTime ?: 0f,
            outTransitionTime = child?.outTransitionTime ?: 0f
        )
    }

    /**
     * Restarts the machine from its entry state when a matching trigger arrives on the
     * "trigger" input.
     */
    private fun handleActionTrigger(context: GraphContext) {
        // Reads the "trigger" input. Missing, unparseable or untriggered data changes nothing.
        val trigger = ActiveAnimationTriggerData.fromAny(UpdateNodeSupport.readAny(getInputOrNull("trigger"))) ?: return
        if (!trigger.triggered) return
        // Accepts either "trigger_name" or "triggerName", with the first non-blank value winning.
        // Surrounding whitespace is trimmed.
        val expectedName = (
            getStringParameter("trigger_name", "", context)
                .ifBlank { getStringParameter("triggerName", "", context) }.trim()
            )
        // A name filter applies only when both names are non-blank. For example, expected "attack"
        // rejects "dodge", while a blank expected name accepts any trigger.
        if (expectedName.isNotBlank() && trigger.name.isNotBlank() && expectedName != trigger.name) return
        val current = machine ?: return
        resetToEntryState()
        triggerEnterEvents(current.entryStateId)
        // Marks the reset so the update path does not repeat it this frame.
        activatedThisFrame = true
        pendingActionTriggerOutput = trigger
    }

    /**
     * Produces the machine's pose, root motion, head look and lifecycle payload. Errors yield an
     * empty pose, and slow evaluations are reported in the finally block.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val m = machine ?: return NodeOutput.fromPose(PoseData.empty())
        val evaluateStartNanos = System.nanoTime()
        try {
            try {
                // While paused, a cached pose is returned as is with zero root motion. Without a
                // cache, evaluation continues and only root motion is suppressed below.
                val pauseActive = isStateMachinePauseActive(context)
                if (pauseActive) {
                    // The cached path skips all state-graph evaluation for this frame.
                    lastStableOutput?.pose?.let { cached ->
                        val lifecycle = stateMachineLifecycleData(lastStableOutput)
                        return NodeOutput.fromPose(
                            cached,
                            RootMotionData.ZERO,
                            headLookControl = lastStableOutput?.headLookControl
                        ).copy(
                            anyValue = lifecycle.toMap()
                        )
                    }
                }
                // After an external release, the output keeps the last pose but reports an
                // inactive, interrupted lifecycle.
                if (externallyReleased) {
                    // 外部生命周期放行后改用放行输出
                    return externallyReleasedOutput()
                }

                // Cleared so every state output used below is evaluated once in this frame and
                // then shared by the pose, root-motion and head-look steps.
                stateGraphOutputCache.clear()
                // Blends all weighted states. As a side effect, this fills stateGraphOutputCache.
                val pose = PlayerAnimationStallDiagnostics.measureGraphContext(
                    context,
                    graphInstance.definition.id,
                    "state_machine.evaluateBaselinePose",
                    detail = { stateMachineTraceDetail(null) }
                ) { evaluateBaselinePose(m, context) }
                // Snapshot of the outputs gathered by the baseline pass. It is passed to root
                // motion only when no per-bone override ran. Otherwise an empty map makes the
                // root-motion helpers fetch outputs through getStateOutput, which still hits the
                // cache.
                val baselineStateOutputs = if (perBoneBlendData.isEmpty()) stateGraphOutputCache.toMap() else emptyMap()

                // 按骨骼混合模式：对特定骨骼子树应用不同状态的姿态
                val effectivePose = PlayerAnimationStallDiagnostics.measureGraphContext(
                    context,
                    graphInstance.definition.id,
                    "state_machine.applyPerBoneOverride",
                    detail = { stateMachineTraceDetail(null) }
                ) { applyPerBoneOverrideIfNeeded(m, context, pose) }

                // 存在 CUSTOM_POSE 过渡时短路标准混合，同帧多条时取最后一条。
                val resolvedCustomPoseEntry = activeTransitions
                    .filter { it.logicType == TransitionLogicType.CUSTOM_POSE }
                    .let { entries ->
                        val selectedEntry = entries.lastOrNull()
                        // Several CUSTOM_POSE links at once only cause a debug note, and the last
                        // link is used.
                        if (entries.size > 1 && logger.isDebugEnabled) {
                            logger.debug(
                                "StateMachineNode ${definition.id}: 同帧存在 ${entries.size} 条 CUSTOM_POSE 过渡，" +
                                    "将使用最后一条(${selectedEntry?.transitionId})"
                            )
                        }
                        selectedEntry
                    }
                // A custom-pose link replaces the whole standard blend, including the entry
                // snapshot and per-bone result.
                val output = if (resolvedCustomPoseEntry != null) {
                    PlayerAnimationStallDiagnostics.measureGraphContext(
                        context,
                        graphInstance.definition.id,
                        "state_machine.evaluateCustomPoseTransition",
                        detail = {
                            "entry=${resolvedCustomPoseEntry.transitionId} ${stateMachineTraceDetail(null)}"
                        }
                    ) {
                        evaluateCustomPoseTransition(resolvedCustomPoseEntry, m, context)
                    }
                } else {
                    val backgroundRootMotion = PlayerAnimationStallDiagnostics.measureGraphContext(
                        context,
                        graphInstance.definition.id,
                        "state_machine.computeRootMotion",
                        detail = {
                            "baselineOutputs=${baselineStateOutputs.keys.joinToString(",").ifBlank { "-" }} " +
                                stateMachineTraceDetail(null)
                        }
                    ) { computeRootMotionForStandardBlend(m, context, baselineStateOutputs) }
                    // The config follows the root-motion source of the last chain link. With no
                    // chain, the current state's authorized config is used.
                    val selectedRootMotionConfig = selectRootMotionConfigForStandardBlend(m, context, baselineStateOutputs)
                    // The entry cross-fade is applied last, on top of the per-bone result, and
                    // only in the standard path.
                    val blendedPose = applyStateEntryBlendSnapshot(effectivePose)
                    // The playback payload of the current or heaviest state is carried along,
                    // because the lifecycle derivation below reads it.
                    NodeOutput.fromPose(
                        blendedPose,
                        backgroundRootMotion,
                        selectedRootMotionConfig != null,
                        selectedRootMotionConfig,
                        blendHeadLookForStateWeights(m, context)
                    ).copy(
                        anyValue = NodeOutput.playbackPayloadOf(selectStatePlaybackOutput())
                    )
                }

                // Normalizes either branch into one output shape.
                val sourcePose = output.pose ?: PoseData.empty()
                // 暂停时不输出 rootMotion。
                val resolvedRootMotion = if (pauseActive) RootMotionData.ZERO else output.rootMotion
                // While paused, neither root motion nor its config is authorized.
                val resolvedRootMotionConfig = if (pauseActive) null else NodeOutput.authorizedRootMotionConfigOf(output)
                // Lifecycle data is derived from the branch output's payload, and then replaces
                // that payload.
                val normalizedLifecycleData = stateMachineLifecycleData(output)
                val boundedOutput = NodeOutput.fromPose(
                    sourcePose,
                    resolvedRootMotion,
                    resolvedRootMotionConfig != null,
                    resolvedRootMotionConfig,
                    output.headLookControl
                ).copy(
                    anyValue = normalizedLifecycleData.toMap()
                )
                // 非暂停时或尚无稳定输出时更新稳定输出。
                if (!pauseActive || lastStableOutput == null) {
                    // Pausing without a cache stores this first paused output, so later paused
                    // frames have something to reuse.
                    lastStableOutput = boundedOutput
                }
                return boundedOutput
            } catch (e: Exception) {
                // Any evaluation error yields an empty pose and leaves lastStableOutput untouched.
                logger.error("StateMachineNode ${definition.id} 评估失败", e)
                return NodeOutput.fromPose(PoseData.empty())
            }
        } finally {
            // Reports evaluations that exceeded the stall threshold, whichever return path was
            // taken.
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                context,
                graphInstance.definition.id,
                "state_machine.onEvaluate",
                evaluateStartNanos
            ) { stateMachineTraceDetail(null) }
        }
    }

    /**
     * 评估基础姿态。
     *
     * 收集所有活动状态并混合它们的姿态。
     */
    private fun evaluateBaselinePose(m: StateMachineDefinition, context: GraphContext): PoseData {
        // Running blend state: result is the pose so far and totalWeight the sum of local weights
        // already folded in.
        var result: PoseData? = null
        var totalWeight = 0f
        val activeStates = mutableListOf<String>()
        val missingPoseStates = mutableListOf<String>()

        for (state in m.states) {
            val track = stateWeights[state.id] ?: 0f
            // The node weight only gates which states take part. The blend itself uses local
            // weights.
            val weight = getWeight() * track
            if (weight <= 0.0001f) continue

            activeStates.add(state.id)
            // States whose pose cannot be produced are skipped. The remaining weights effectively
            // renormalize among the states that did produce a pose.
            val inputPose = getPoseForState(state.id, m, context)
            if (inputPose == null) {
                missingPoseStates.add(state.id)
                // Warns once per state for the lifetime of this node.
                if (missingInputWarningStates.add(state.id)) {
                    val sourceDesc = if (state.poseGraphId != null) "pose_graph ${state.poseGraphId}" else "端口 ${state.posePortName}"
                    logger.warn("StateMachineNode ${definition.id}: 状态 ${state.id} 的 $sourceDesc 未连接或未产生姿态")
                }
                continue
            }

            if (result == null) {
                result = inputPose
                totalWeight = track
            } else {
                // 增量线性混合：new_result = prev_result.blend(input_pose, normalizedWeight)
                val currentWeight = totalWeight
                val stateWeight = track
                // Incremental blend keeps the proportions. For example, A 0.5 then B 0.3 blends B
                // at 0.3/0.8 = 0.375. Adding C 0.2 then blends it at 0.2/1.0. If B had no pose, A
                // and C would mix at 0.5:0.2.
                val normalizedWeight = stateWeight / (currentWeight + stateWeight)
                result = result.blend(inputPose, normalizedWeight)
                totalWeight = currentWeight + stateWeight
            }
        }

        if (result == null && activeStates.isNotEmpty()) {
            logger.debug(
                "StateMachineNode {}: baseline pose 为空, activeStates={}, missingPoseStates={}",
                definition.id, activeStates, missingPoseStates
            )
        }

        // With no contributing pose at all, an empty pose is returned.
        return result ?: PoseData.empty()
    }

    /**
     * 检查并应用每骨骼混合（如果存在每骨骼状态混合）。
     */
    private fun applyPerBoneOverrideIfNeeded(
        m: StateMachineDefinition,
        context: GraphContext,
        baselinePose: PoseData
    ): PoseData {
        // The per-bone pass runs only when some active link has a resolved blend profile.
        return if (perBoneBlendData.isNotEmpty()) {
            evaluateWithPerBoneOverride(m, context, baselinePose)
        } else {
            baselinePose
        }
    }

    /**
     * 为每骨骼混合评估状态机。
     *
     * 在过渡链中使用每个过渡边的每骨骼权重，
     * 独立地计算每个骨骼在各状态上的权重。
     *
     * 算法：
     * 1. 结果姿态 = baseline
     * 2. 对于每个有数据的骨骼：
     *    - 沿过渡链计算各状态权重：
     *      alpha = boneData.weights["transition_{prev}_{next}"]
     *      若未配置或无效：fallback -> alpha = 过渡的全局 alpha
     *      prev 状态得到 remaining * (1 - alpha)，然后 remaining *= alpha
     *    - 链末状态得到剩余权重；无过渡时当前稳定状态权重为 1
     *    - 按权重对各状态中该骨骼的变换做增量 lerp
     * 3. 将混合结果写回结果姿态
     */
    private fun evaluateWithPerBoneOverride(
        m: StateMachineDefinition,
        context: GraphContext,
        baselinePose: PoseData
    ): PoseData {
        // Recomputes the chain weights bone by bone and overwrites only those bones in the
        // baseline pose.
        if (perBoneBlendData.isEmpty()) return baselinePose

        var resultPose = baselinePose

        // 对有数据的骨骼：沿过渡链以每骨骼权重分配状态权重，再混合该骨骼的变换
        for ((boneName, boneData) in perBoneBlendData) {
            val boneStateWeights = mutableMapOf<String, Float>()
            var remainingWeight = 1f
            if (activeTransitions.isNotEmpty()) {
                for (entry in activeTransitions) {
                    // Must match the key format written by updatePerBoneBlendData.
                    val transitionName = "transition_${entry.previousStateId}_${entry.nextStateId}"
                    val boneWeight = boneData.weights[transitionName]
                    // The bone's own value replaces the link alpha when it is finite and
                    // non-negative, clamped to 1. For example, alpha 0.5 with scale 0.4 stored
                    // 0.2, so the previous state keeps 0.8 of this bone. Negative or missing
                    // values fall back to the link alpha.
                    val alpha = if (boneWeight != null && boneWeight.isFinite() && boneWeight >= 0f) {
                        boneWeight.coerceIn(0f, 1f)
                    } else {
                        entry.alpha
                    }
                    // The same chain walk as the state weights, except that repeated states
                    // accumulate here.
                    val previousWeight = remainingWeight * (1f - alpha)
                    if (previousWeight > 0f) {
                        boneStateWeights[entry.previousStateId] =
                            (boneStateWeights[entry.previousStateId] ?: 0f) + previousWeight
                    }
                    remainingWeight *= alpha
                }
                val finalStateId = activeTransitions.last().nextStateId
                if (remainingWeight > 0f) {
                    boneStateWeights[finalStateId] =
                        (boneStateWeights[finalStateId] ?: 0f) + remainingWeight
                }
            } else {
                // With no chain, the current state alone defines the bone.
                currentStateId?.let { boneStateWeights[it] = 1f }
            }
            var boneResult: AnimationPlaybackKeyData? = null
            var accumulatedWeight = 0f
            // The node weight only gates, and local weights drive the lerp, as in the baseline
            // blend.
            for ((stateId, stateWeight) in boneStateWeights) {
                val weight = getWeight() * stateWeight
                if (weight <= 0.0001f) continue
                // A state without a pose, or without this bone, is skipped. If no state has the
                // bone, the baseline transform stays.
                val inputPose = getPoseForState(stateId, m, context) ?: continue
                val boneTransform = inputPose.boneTransforms[boneName] ?: continue

                if (boneResult == null) {
                    boneResult = boneTransform
                    accumulatedWeight = stateWeight
                } else {
                    // Incremental lerp with normalized weights, the same scheme as
                    // evaluateBaselinePose.
                    val normalizedWeight = stateWeight / (accumulatedWeight + stateWeight)
                    boneResult = boneResult.lerp(boneTransform, normalizedWeight.toDouble())
                    accumulatedWeight += stateWeight
                }
            }
            // Only bones that produced a blended transform are written back.
            if (boneResult != null) {
                resultPose = resultPose.withBoneTransform(boneName, boneResult)
            }
        }

        return resultPose
    }

    /**
     * 从状态输出的 rootMotion 累积 root motion（带状态权重）。
     *
     * 用于过渡链的 BLEND 策略：将所有状态的 root motion 按权重混合。
     */
    private fun accumulateRootMotionFromStateOutputs(
        stateOutputs: Map<String, NodeOutput>
    ): RootMotionData? = NodeOutput.blendAuthorizedRootMotion(*weightedRootMotionSources(stateOutputs))

    /**
     * With cached outputs, a running chain goes through the transition policy, and a stable state
     * returns its own root motion directly. Without cached outputs, the helpers below fetch
     * outputs themselves.
     */
    private fun computeRootMotionForStandardBlend(
        m: StateMachineDefinition,
        context: GraphContext,
        stateOutputs: Map<String, NodeOutput>
    ): RootMotionData? {
        if (stateOutputs.isNotEmpty()) {
            return if (activeTransitions.isNotEmpty()) {
                computeRootMotionForTransitionPolicy(m, context, stateOutputs)
            } else {
                // This stable-state path uses the cached output's root motion without checking
                // authorization, unlike computeRootMotionForStableState.
                currentStateId?.let { stateOutputs[it]?.rootMotion }
            }
        }

        return if (activeTransitions.isNotEmpty()) {
            computeRootMotionForTransitions(m, context)
        } else {
            computeRootMotionForStableState(m, context)
        }
    }

    /**
     * Chooses which root-motion config is authorized for the standard blend output. Null means
     * root motion is not authorized.
     */
    private fun selectRootMotionConfigForStandardBlend(
        m: StateMachineDefinition,
        context: GraphContext,
        stateOutputs: Map<String, NodeOutput>
    ): RootMotionConfig? {
        // Merges the given outputs with any other weighted state that is not yet in the map.
        val sourceOutputs = collectRootMotionStateOutputs(m, context, stateOutputs)
        if (sourceOutputs.isEmpty()) return null

        if (activeTransitions.isEmpty()) {
            // A stable state authorizes only its own config.
            return currentStateId
                ?.let { stateId -> sourceOutputs[stateId]?.let(NodeOutput::authorizedRootMotionConfigOf) }
        }

        val transition = activeTransitions.lastOrNull()
            ?: return NodeOutput.blendAuthorizedRootMotionConfig(*weightedRootMotionSources(sourceOutputs))

        // The last chain link's rootMotionSource picks the policy.
        return when (transition.rootMotionSource) {
            cn.velvatec.animation_graph.definition.TransitionRootMotionSource.NONE -> null
            // BLEND mixes the authorized configs of all sources by their local weights.
            cn.velvatec.animation_graph.definition.TransitionRootMotionSource.BLEND ->
                NodeOutput.blendAuthorizedRootMotionConfig(*weightedRootMotionSources(sourceOutputs))
            // FROM_STATE prefers the previous state's config, unless the policy falls back to the
            // blend.
            cn.velvatec.animation_graph.definition.TransitionRootMotionSource.FROM_STATE ->
                selectDirectedRootMotionConfig(
                    requested = sourceOutputs[transition.previousStateId],
                    blended = NodeOutput.blendAuthorizedRootMotionConfig(*weightedRootMotionSources(sourceOutputs)),
                    requestedRootMotion = sourceOutputs[transition.previousStateId]?.rootMotion,
                    blendedRootMotion = accumulateRootMotionFromStateOutputs(sourceOutputs)
                )
            // TO_STATE is the mirror case and uses the next state's output.
            cn.velvatec.animation_graph.definition.TransitionRootMotionSource.TO_STATE ->
                selectDirectedRootMotionConfig(
                    requested = sourceOutputs[transition.nextStateId],
                    blended = NodeOutput.blendAuthorizedRootMotionConfig(*weightedRootMotionSources(sourceOutputs)),
                    requestedRootMotion = sourceOutputs[transition.nextStateId]?.rootMotion,
                    blendedRootMotion = accumulateRootMotionFromStateOutputs(sourceOutputs)
                )
        }
    }

    /**
     * The given outputs come first. A weighted state missing from them is evaluated through
     * getStateOutput and appended in weight-map order.
     */
    private fun collectRootMotionStateOutputs(
        m: StateMachineDefinition,
        context: GraphContext,
        stateOutputs: Map<String, NodeOutput>
    ): Map<String, NodeOutput> {
        val sourceOutputs = linkedMapOf<String, NodeOutput>()
        sourceOutputs.putAll(stateOutputs)
        for ((stateId, track) in stateWeights) {
            // States at or below the threshold, and states already present, are not fetched again.
            if (track <= 0.0001f || sourceOutputs.containsKey(stateId)) continue
            getStateOutput(stateId, m, context)?.let { output ->
                sourceOutputs[stateId] = output
            }
        }
        return sourceOutputs
    }

    /**
     * Pairs each output with its state's local weight, using 0 for ids not in the weight map.
     */
    private fun weightedRootMotionSources(
        outputs: Map<String, NodeOutput>
    ): Array<Pair<NodeOutput, Float>> =
        outputs.map { (stateId, output) -> output to (stateWeights[stateId] ?: 0f) }.toTypedArray()

    /**
     * Head-look sources use local weight times node weight. States without an output are skipped.
     */
    private fun blendHeadLookForStateWeights(
        m: StateMachineDefinition,
        context: GraphContext
    ): HeadLookControlData? {
        val sources = mutableListOf<Pair<NodeOutput, Float>>()
        for (state in m.states) {
            // Unlike the pose blend, these weights include the node weight.
            val weight = (stateWeights[state.id] ?: 0f) * getWeight()
            if (weight <= 0.0001f) continue
            val source = getStateOutput(state.id, m, context) ?: continue
            sources += source to weight
        }
        return NodeOutput.blendHeadLook(*sources.toTypedArray())
    }

    /**
     * Returns the requested state's config when it is authorized and the policy keeps it.
     * Otherwise it returns the blended config.
     */
    private fun selectDirectedRootMotionConfig(
        requested: NodeOutput?,
        blended: RootMotionConfig?,
        requestedRootMotion: RootMotionData?,
        blendedRootMotion: RootMotionData?
    ): RootMotionConfig? {
        // A requested state without an authorized config goes straight to the blended config.
        val requestedConfig = NodeOutput.authorizedRootMotionConfigOf(requested) ?: return blended
        // The requested motion is always passed in the from-state slot with FROM_STATE, so
        // TO_STATE calls reuse the same fallback test.
        val fallback = StateMachineRootMotionPolicy.selectWithFallback(
            TransitionRootMotionSource.FROM_STATE,
            fromStateRootMotion = requestedRootMotion,
            toStateRootMotion = null,
            blendedRootMotion = blendedRootMotion
        )
        // The policy's fallback flag alone decides between the two configs.
        return if (fallback.fallbackToBlend) blended else requestedConfig
    }

    /**
     * Computes a blended root motion, resolves the from and to motions of the last link, and lets
     * StateMachineRootMotionPolicy pick one according to the link's source setting.
     */
    private fun computeRootMotionForTransitionPolicy(
        m: StateMachineDefinition,
        context: GraphContext,
        stateOutputs: Map<String, NodeOutput>
    ): RootMotionData? {
        // Uses cached outputs when given. Otherwise it evaluates each weighted state itself.
        val blendedRootMotion = if (stateOutputs.isNotEmpty()) {
            accumulateRootMotionFromStateOutputs(stateOutputs)
        } else {
            computeBlendedRootMotionForTransitions(m, context)
        }
        val transition = activeTransitions.lastOrNull()
            ?: return blendedRootMotion

        // Each side counts only if its output has an authorized config. Otherwise it is passed as
        // null.
        val fromRootMotion = resolveStateRootMotion(transition.previousStateId, m, context, stateOutputs)
        val toRootMotion = resolveStateRootMotion(transition.nextStateId, m, context, stateOutputs)
        // selection.rootMotion is whatever the policy chose, possibly the blend.
        val selection = StateMachineRootMotionPolicy.selectWithFallback(
            sourcePolicy = transition.rootMotionSource,
            fromStateRootMotion = fromRootMotion,
            toStateRootMotion = toRootMotion,
            blendedRootMotion = blendedRootMotion
        )
        return selection.rootMotion
    }

    /**
     * Cache or map first, then a fresh getStateOutput. It returns null when no output exists or
     * root motion is not authorized.
     */
    private fun resolveStateRootMotion(
        stateId: String,
        m: StateMachineDefinition,
        context: GraphContext,
        stateOutputs: Map<String, NodeOutput>
    ): RootMotionData? {
        val output = stateOutputs[stateId] ?: getStateOutput(stateId, m, context) ?: return null
        // Unauthorized root motion is treated as absent.
        if (NodeOutput.authorizedRootMotionConfigOf(output) == null) return null
        return output.rootMotion
    }

    /** 获取给定状态的姿态 */
    private fun getPoseForState(stateId: String, m: StateMachineDefinition, context: GraphContext): PoseData? {
        val output = getStateOutput(stateId, m, context)
        return output?.pose
    }

    /**
     * Single source of per-state outputs for this evaluate. It uses the cache first, then the
     * state's graph (created on demand), and for states without a graph the input port named by
     * posePortName.
     */
    private fun getStateOutput(
        stateId: String,
        m: StateMachineDefinition,
        context: GraphContext
    ): NodeOutput? {
        // A cache hit avoids evaluating the same state twice within one evaluate.
        stateGraphOutputCache[stateId]?.let { return it }

        val state = m.states.firstOrNull { it.id == stateId } ?: return null
        val graphId = state.poseGraphId
        if (graphId != null) {
            // Creates the graph instance lazily if eager creation failed earlier.
            val instance = stateGraphInstances[stateId] ?: run {
                val created = createStateGraphInstance(state, context)
                if (created != null) {
                    stateGraphInstances[stateId] = created
                }
                created
            }
            if (instance != null) {
                // Evaluation uses a sub-context with the parent's shared parameter storage, like
                // the update path.
                val sharedParams = graphInstance.parameterStorage
                val subContext = context.createSubContext(
                    instance.definition,
                    emptyMap<String, Any>(),
                    sharedParams
                )
                // The start time is used both for the nested timing hook and for stall
                // diagnostics.
                val stateGraphStartNs = System.nanoTime()
                val output = try {
                    try {
                        // Makes sure the graph has a prepared plan even if this frame's update
                        // skipped it.
                        prepareStateGraphForEvaluateIfNeeded(
                            stateId = stateId,
                            machine = m,
                            instance = instance,
                            subContext = subContext,
                            parentContext = context
                        )
                        // While the parent has a debug hook, the child temporarily gets a wrapper
                        // that attributes its timings to this node.
                        val parentDebugHook = graphInstance.debugHook
                        val previousChildHook = instance.debugHook
                        if (parentDebugHook != null) {
                            instance.debugHook = NestedGraphTimingDebugHook(
                                delegate = parentDebugHook,
                                parentGraphInstance = graphInstance,
                                parentNodeId = definition.id
                            )
                        }
                        // 无论 Evaluate 是否成功，都恢复子图原有的 debugHook
                        val evaluated = try {
                            // runBlocking blocks the calling thread until the suspend evaluation
                            // completes.
                            runBlocking { instance.evaluateOutputWithRootMotion(subContext, false) }
                        } finally {
                            instance.debugHook = previousChildHook
                        }
                        // Reports the nested evaluation time to the parent hook, which only
                        // happens on success.
                        parentDebugHook?.onNestedGraphEvaluateEnd(
                            parentGraph = graphInstance,
                            parentNodeId = definition.id,
                            childGraph = instance,
                            evaluateNanos = System.nanoTime() - stateGraphStartNs
                        )
                        evaluated
                    } catch (e: Exception) {
                        // On failure, the code tries the instance's fallback pose and then an
                        // empty pose, so a broken state graph never aborts the machine's
                        // evaluation.
                        logger.warn(
                            "StateMachineNode ${definition.id}: state_graph {} Evaluate 失败，回退到 Evaluate: {}",
                            graphId, e.message
                        )
                        try {
                            NodeOutput.fromPose(runBlocking { instance.fallbackPose(subContext) })
                        } catch (inner: Exception) {
                            logger.warn(
                                "StateMachineNode ${definition.id}: state_graph {} Evaluate 失败，返回空 Pose",
                                graphId
                            )
                            NodeOutput.fromPose(PoseData.empty())
                        }
                    }
                } finally {
                    // 子图耗时超过阈值时记录卡顿诊断
                    PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                        context,
                        graphInstance.definition.id,
                        "state_machine.getStateOutput",
                        stateGraphStartNs
                    ) {
                        "state=" + stateId + " stateGraph=" + graphId + " node=" + definition.id +
                            " machine=" + m.id + " subGraph=" + instance.definition.id +
                            " weights=" + activeStateWeightsDebug() +
                            " activeTransitions=" + activeTransitionsDebug()
                    }
                }
                // Fallback outputs are cached too, so a failing graph is tried only once per
                // evaluate.
                stateGraphOutputCache[stateId] = output
                return output
            }
        }

        // Port-fed states read the connected input. A blank port name yields null.
        val posePortName = state.posePortName
        val direct = if (posePortName.isBlank()) null else getInputOrNull(posePortName)
        // Only non-null port outputs are cached. A missing input is read again on the next call.
        if (direct != null) {
            stateGraphOutputCache[stateId] = direct
        }
        return direct
    }

    /**
     * Runs a zero-time REUSE update and update pass on a state graph right before its evaluation.
     * The graph then has a prepared plan even if its update was skipped this frame.
     */
    private fun prepareStateGraphForEvaluateIfNeeded(
        stateId: String,
        machine: StateMachineDefinition,
        instance: ParallelGraphInstance,
        subContext: GraphContext,
        parentContext: GraphContext
    ) {
        // Skipped entirely while externally released.
        if (externallyReleased) {
            return
        }
        // Only skipped when both conditions hold: the state was prepared this frame and the
        // instance still reports a prepared plan.
        if (stateId in stateGraphsPreparedThisFrame && instance.hasPreparedEvaluatePlan()) {
            return
        }

        // A state with no meaningful local weight is prepared as if fully weighted. For example,
        // local 0 becomes 1, so the prepare weight equals the node weight.
        val localWeight = stateWeights[stateId]
            ?.takeIf { it > 0.0001f }
            ?: 1f
        // Zero deltaTime and REUSE mode prepare the plan without advancing the graph's time.
        val prepareContext = UpdateContext(
            deltaTime = 0f,
            weight = effectiveChildWeight(weight, localWeight),
            isTeleporting = parentContext.isTeleporting,
            graphContext = subContext,
            updateMode = GraphUpdateMode.REUSE
        )

        // A failed prepare only logs. Evaluation still proceeds afterwards.
        try {
            instance.update(prepareContext)
            instance.executeUpdatePass(prepareContext)
            // Only a successful prepare is recorded.
            stateGraphsPreparedThisFrame.add(stateId)
        } catch (e: Exception) {
            logger.warn(
                "StateMachineNode ${definition.id}: state_graph {} prepare before evaluate failed",
                machine.states.firstOrNull { it.id == stateId }?.poseGraphId,
                e
            )
        }
    }

    // 非有限或非正的权重视为 0，结果限制在 [0, 1]
    private fun effectiveChildWeight(parentWeight: Float, localWeight: Float): Float {
        // For example, 0.8 and 0.5 give 0.4, NaN and 0.5 give 0, and 2 and 0.9 give 1.8, which is
        // clamped to 1.
        val parent = parentWeight.takeIf { it.isFinite() && it > 0f } ?: 0f
        val local = localWeight.takeIf { it.isFinite() && it > 0f } ?: 0f
        // The product is clamped to [0, 1].
        return (parent * local).coerceIn(0f, 1f)
    }

    /**
     * Picks the output whose playback payload represents the machine, and returns null when no
     * cached output carries lifecycle data.
     */
    private fun selectStatePlaybackOutput(): NodeOutput? {
        // The current state's output wins whenever it carries lifecycle data.
        currentStateId?.let { currentState ->
            val currentOutput = stateGraphOutputCache[currentState]
            if (currentOutput != null && ActiveAnimationData.fromAny(currentOutput.anyValue) != null) {
                return currentOutput
            }
        }

        // Otherwise the heaviest cached output with lifecycle data is chosen. Ties go to whichever
        // comes first in cache order.
        return stateGraphOutputCache.entries
            .asSequence()
            .filter { ActiveAnimationData.fromAny(it.value.anyValue) != null }
            .maxByOrNull { stateWeights[it.key] ?: 0f }
            ?.value
    }

    /**
     * Lifecycle data for the released state: inactive, able to exit, phase "inactive", exit reason
     * "interrupted".
     */
    private fun externallyReleasedOutput(): NodeOutput {
        val releasedLifecycle = ActiveAnimationData(
            active = false,
            finished = false,
            canExit = true,
            sequence = transitionSequence,
            name = currentStateId.orEmpty(),
            source = "state_machine",
            progress = 0f,
            elapsed = stateElapsedTime,
            remaining = 0f,
            playbackMode = "loop",
            phase = "inactive",
            exitReason = "interrupted"
        )
        // Keeps the last stable pose and head look so the visual does not pop. Root motion is
        // zero.
        return NodeOutput.fromPose(
            pose = lastStableOutput?.pose ?: PoseData.empty(),
            rootMotion = RootMotionData.ZERO,
            headLookControl = lastStableOutput?.headLookControl
        ).copy(anyValue = releasedLifecycle.toMap())
    }

    /**
     * With a context, the parameter comes from that context. Without one, it comes from the graph
     * instance, and any exception there becomes null.
     */
    private fun getGraphParameter(paramName: String, graphContext: GraphContext?): Any? {
        return if (graphContext != null) {
            graphContext.getGraphParameter(paramName)
        } else {
            // The context-free path serves callers such as updateSyncGroupParameters, which pass
            // null.
            try {
                graphInstance.getParameter(paramName)
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Diagnostic logging for the "ground_locomotion" machine around the "land_stair_hold" state.
     * It logs only when something relevant is active and the summary changed.
     */
    private fun logStairHoldTransitionDebug(m: StateMachineDefinition, graphContext: GraphContext?) {
        if (m.id != "ground_locomotion") {
            return
        }

        // Links that enter or leave the hold state.
        val holdTransitions = activeTransitions.filter {
            it.previousStateId == "land_stair_hold" || it.nextStateId == "land_stair_hold"
        }
        val holdWeight = stateWeights["land_stair_hold"] ?: 0f
        val moveWeight = stateWeights["land_move"] ?: 0f
        val idleWeight = stateWeights["land_idle"] ?: 0f
        val hookHoldActive = readDebugFloat(getGraphParameter("spark.stair_path.hold.active", graphContext))
        val meshRestorePause = readDebugFloat(getGraphParameter("spark.mesh_recovery.restore_pause", graphContext))
        val speed = readDebugFloat(getGraphParameter("speed", graphContext))
        val rawInputActive = readDebugFloat(getGraphParameter("spark.predict_ik.raw_input_active", graphContext))
        // Logging is needed if a hold link is running, the hold state is current or weighted, or
        // either hold or restore-pause parameter reads above 0.5.
        val shouldLog = holdTransitions.isNotEmpty() ||
            currentStateId == "land_stair_hold" ||
            holdWeight > 0.001f ||
            hookHoldActive > 0.5f ||
            meshRestorePause > 0.5f

        // Resets the signature, so the next relevant frame always logs.
        if (!shouldLog) {
            lastStairHoldTransitionLogKey = null
            return
        }

        // When any link touches the hold state, the summary lists the whole chain, not just the
        // hold links.
        val holdTransitionSummary = if (holdTransitions.isEmpty()) {
            "none"
        } else {
            activeTransitions.joinToString(",") {
                "${it.previousStateId}->${it.nextStateId}:${it.transitionId}"
            }
        }
        // Weights and speed are quantized to hundredths with toInt, so tiny fluctuations do not
        // produce new log lines. For example, 0.456 becomes 45.
        val signature = listOf(
            currentStateId,
            (holdWeight * 100f).toInt(),
            (moveWeight * 100f).toInt(),
            (idleWeight * 100f).toInt(),
            holdTransitionSummary,
            hookHoldActive > 0.5f,
            meshRestorePause > 0.5f,
            (speed * 100f).toInt(),
            rawInputActive > 0.5f
        ).joinToString("|")

        // An identical signature means nothing worth logging changed.
        if (signature == lastStairHoldTransitionLogKey) {
            return
        }
        lastStairHoldTransitionLogKey = signature

        logger.info(
            "[StairHoldStateTransition] node={} machine={} current={} elapsed={} transitions={} weights=hold:{},move:{},idle:{} holdActive={} restorePause={} speed={} rawInputActive={}",
            definition.id,
            m.id,
            currentStateId,
            formatDebugFloat(stateElapsedTime),
            holdTransitionSummary,
            formatDebugFloat(holdWeight),
            formatDebugFloat(moveWeight),
            formatDebugFloat(idleWeight),
            formatDebugFloat(hookHoldActive),
            formatDebugFloat(meshRestorePause),
            formatDebugFloat(speed),
            formatDebugFloat(rawInputActive)
        )
    }

    /**
     * Debug trace of a committed switch together with a few locomotion parameters read from the
     * graph.
     */
    private fun logStateMachineTransitionTrace(
        m: StateMachineDefinition,
        transition: TransitionDefinition,
        fromStateId: String?,
        toStateId: String,
        transitionLogic: TransitionLogicType,
        graphContext: GraphContext?
    ) {
        val transitionLabel = transitionKey(transition)
        val rule = transition.rule.toString()
        // The label and rule string are built before this check. The parameter reads only happen
        // with debug logging enabled.
        if (!logger.isDebugEnabled) {
            return
        }

        val speed = readDebugFloat(getGraphParameter("speed", graphContext))
        val inputMagnitude = readDebugFloat(getGraphParameter("inputMagnitude", graphContext))
        val isSprinting = readDebugFloat(getGraphParameter("isSprinting", graphContext))
        val forward = readDebugFloat(getGraphParameter("locomotion_blend_forward", graphContext))
        val left = readDebugFloat(getGraphParameter("locomotion_blend_left", graphContext))

        logger.debug(
            "[SpeedStateMachineTrace] node={} machine={} transition={} {}->{} logic={} speed={} inputMagnitude={} isSprinting={} forward={} left={}",
            definition.id,
            m.id,
            transitionLabel,
            fromStateId ?: "null",
            toStateId,
            transitionLogic.name,
            formatDebugFloat(speed),
            formatDebugFloat(inputMagnitude),
            formatDebugFloat(isSprinting),
            formatDebugFloat(forward),
            formatDebugFloat(left)
        )
    }

    /**
     * 将调试上下文中的任意值转换为 Float。
     * <p>
     * 这里按“宽容解析”原则工作：优先接受 Number，其次兼容 String/Boolean，
     * 解析失败或结果非有限值时返回 0。
     * </p>
     */
    private fun readDebugFloat(raw: Any?): Float {
        val value = when (raw) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull()
            is Boolean -> if (raw) 1f else 0f
            else -> null
        }
        // For example, "2.5" gives 2.5, true gives 1, and NaN or an unknown type gives 0.
        return value?.takeIf { it.isFinite() } ?: 0f
    }

    /**
     * 统一格式化调试浮点数字段（保留三位小数）。
     */
    private fun formatDebugFloat(value: Float): String {
        // String.format without a locale uses the JVM default format locale, so the decimal
        // separator may vary.
        return String.format("%.3f", value)
    }

    /**
     * 生成状态过渡规则的稳定键。
     *
     * @param transition 状态过渡定义
     * @return 稳定键
     */
    private fun transitionKey(transition: TransitionDefinition): String {
        // An id that is not blank is used as is. Otherwise a key such as "idle->walk@5" is built
        // from its endpoints and priority.
        return if (transition.id.isNotBlank()) {
            transition.id
        } else {
            "${transition.fromStateId}->${transition.toStateId}@${transition.priority}"
        }
    }

    /**
     * 评估过渡规则是否满足。
     * <p>
     * 基础规则由 {@link #isRuleSatisfiedInternal(TransitionRule, TransitionDefinition, GraphContext, int)} 评估。
     * 暂停保护由 {@link #findValidTransitionFromState(String, UpdateContext, Set)} 在规则满足之后
     * 通过 {@link #shouldBlockIdleTransitionForLocomotionPause(TransitionDefinition, GraphContext)} 检查。
     * </p>
     */
    private fun isRuleSatisfied(transition: TransitionDefinition, updateContext: UpdateContext): Boolean {
        // Rule evaluation starts at depth 0. The pause guard is applied separately by the caller.
        val graphContext = updateContext.graphContext
        val baseSatisfied = isRuleSatisfiedInternal(transition.rule, transition, graphContext, 0)
        if (!baseSatisfied) return false

        return true
    }

    /**
     * 内部递归评估过渡规则。
     *
     * @param rule 过渡规则节点
     * @param transition 过渡定义（用于诊断）
     * @param graphContext 图上下文
     * @param depth 当前递归深度
     * @return 规则是否满足
     */
    private fun isRuleSatisfiedInternal(
        rule: TransitionRule,
        transition: TransitionDefinition,
        graphContext: GraphContext?,
        depth: Int
    ): Boolean {
        // Depths 0 through 8 evaluate normally. A node reached at depth 9 logs a warning and
        // counts as unsatisfied.
        if (depth > 8) {
            logger.warn(
                "StateMachineNode ${definition.id}: 过渡规则嵌套深度超过限制(8)"
            )
            return false
        }

        return when (rule) {
            TransitionRule.Always -> true
            TransitionRule.Never -> false
            is TransitionRule.ParamComparison -> evaluateParamComparisonRule(rule, graphContext)
            is TransitionRule.TimeRemaining -> evaluateTimeRemainingRule(rule, graphContext)
            // 空的 And 视为不满足
            is TransitionRule.And -> rule.children.isNotEmpty() && rule.children.all {
                isRuleSatisfiedInternal(it, transition, graphContext, depth + 1)
            }
            is TransitionRule.Or -> rule.children.any {
                // An empty Or is unsatisfied, because any returns false for an empty list.
                isRuleSatisfiedInternal(it, transition, graphContext, depth + 1)
            }
            is TransitionRule.Not -> !isRuleSatisfiedInternal(rule.child, transition, graphContext, depth + 1)
        }
    }

    /**
     * 评估 ParamComparison 规则。
     * <p>
     * 支持两种值来源：
     * </p>
     * <ul>
     *   <li>普通参数名：直接从 GraphContext 中读取参数值</li>
     *   <li>以 {@code $} 开头（如 {@code $clip.<animTag>.xxx}、{@code $gas.xxx}）：通过 ParameterBinding 解析求值</li>
     * </ul>
     * <p>
     * {@code $gas.} 参数求值缺失时按 0 参与比较，不写 missing_param 警告。
     * </p>
     */
    private fun evaluateParamComparisonRule(rule: TransitionRule.ParamComparison, graphContext: GraphContext?): Boolean {
        // The binding path is used only when a context exists. Otherwise a "$" name is looked up
        // as a plain parameter.
        val raw: Any? = if (rule.paramName.startsWith("$") && graphContext != null) {
            // 通过 ParameterBinding 查询动画时钟等外部数据
            try {
                ParameterBinding.parse(rule.paramName).resolve(graphContext)
            } catch (e: Exception) {
                if (runtimeWarningKeys.add("binding_parse:${rule.paramName}")) {
                    logger.warn(
                        "StateMachineNode ${definition.id}: 解析绑定表达式 '${rule.paramName}' 失败: ${e.message}"
                    )
                }
                null
            }
        } else {
            // 普通参数查询
            getGraphParameter(rule.paramName, graphContext)
        }
        
        if (raw == null) {
            // $gas.* 缺失时按 0 默认值比较，不写 missing_param 告警。
            if (rule.paramName.startsWith("\$gas.")) {
                val asNumber = 0f
                return when (rule.op) {
                    "<" -> asNumber < rule.threshold
                    ">" -> asNumber > rule.threshold
                    "!=" -> asNumber != rule.threshold
                    "<=" -> asNumber <= rule.threshold
                    "==" -> asNumber == rule.threshold
                    ">=" -> asNumber >= rule.threshold
                    else -> false
                }
            }
            // Any other missing parameter warns once per name and fails the comparison.
            if (runtimeWarningKeys.add("missing_param:${rule.paramName}")) {
                logger.warn(
                    "StateMachineNode ${definition.id}: 过渡规则引用了不存在的参数 '${rule.paramName}'"
                )
            }
            return false
        }

        // Booleans compare as 1 or 0, so "== 1" tests a true flag. Strings must parse as floats.
        val asNumber = when (raw) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull()
            is Boolean -> if (raw) 1f else 0f
            else -> null
        }
        if (asNumber == null) {
            // Warns once per parameter name and value type.
            if (runtimeWarningKeys.add("invalid_number:${rule.paramName}:${raw::class.java.name}")) {
                logger.warn(
                    "StateMachineNode ${definition.id}: 参数 '${rule.paramName}' 无法解析为数值 (${raw::class.java.simpleName})"
                )
            }
            return false
        }

        // Comparisons are exact float comparisons. An unknown operator never matches.
        return when (rule.op) {
            "<" -> asNumber < rule.threshold
            ">" -> asNumber > rule.threshold
            "==" -> asNumber == rule.threshold
            "!=" -> asNumber != rule.threshold
            "<=" -> asNumber <= rule.threshold
            ">=" -> asNumber >= rule.threshold
            else -> false
        }
    }

    /**
     * 评估 TimeRemaining 规则。
     * <p>
     * 当前状态已开始计时，且剩余时间不大于过渡触发时间时满足。
     * </p>
     */
    private fun evaluateTimeRemainingRule(rule: TransitionRule.TimeRemaining, graphContext: GraphContext?): Boolean {
        // Never satisfied on the frame the state was entered, because state time is still 0 then.
        if (stateElapsedTime <= 0f) return false

        val timeRemaining = queryClipTimeRemainingForCurrentState(graphContext) ?: return false

        // A negative trigger time counts as 0, which makes the rule fire only when the remaining
        // time is 0 or less.
        val transitionTriggerTime = if (rule.triggerTime >= 0) rule.triggerTime else 0f
        val crossfadeTimeAdjustment = transitionTriggerTime - timeRemaining

        // For example, trigger time 0.2 with 0.15 s remaining gives 0.05, which is satisfied. With
        // 0.3 s remaining it gives -0.1, which is not.
        return crossfadeTimeAdjustment >= 0
    }

    /**
     * 返回固定的极短过渡时长。
     */
    private fun computeTransitionDuration(): Float {
        // The chain advance divides elapsed time by this value, so it must stay positive.
        return 0.0001f
    }

    /**
     * 从图参数 clip.<animTag>.timeRemaining 读取当前状态动画片段的剩余时间，
     * 缺失或无效时返回 null（等效于不触发对应迁移）。
     */
    private fun queryClipTimeRemainingForCurrentState(graphContext: GraphContext?): Float? {
        val m = machine ?: return null
        val current = currentStateId ?: return null

        val state = m.states.find { it.id == current } ?: return null
        // States without an animation tag have no remaining time, and rules depending on it stay
        // false without a warning.
        val clipTag = state.animTag ?: return null

        // For example, tag "attack" reads "clip.attack.timeRemaining".
        val key = "clip.${clipTag}.timeRemaining"
        val value = getGraphParameter(key, graphContext)
        val asNumber = when (value) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }

        if (asNumber != null && asNumber.isFinite()) {
            return asNumber
        }

        // Warns once per tag and key.
        if (runtimeWarningKeys.add("missing_remaining_time:$clipTag:$key")) {
            logger.warn(
                "StateMachineNode ${definition.id}: 无法获取 animTag=$clipTag 的动画剩余时间 (key=$key)"
            )
        }
        return null
    }

    /**
     * Combines immediate (NATURAL) transitions with deferred ones. A deferred candidate is parked
     * in pendingTransitionRequest and returned on a later frame, once isPendingTransitionReady
     * allows it.
     */
    private fun selectTransitionForCurrentFrame(
        fromStateId: String,
        updateContext: UpdateContext
    ): TransitionDefinition? {
        // If the current state's playback reports exit reason "interrupted", no transition is
        // taken and any pending request is dropped.
        if (fromStateId == currentStateId && currentStatePlaybackInterrupted()) {
            pendingTransitionRequest = null
            return null
        }

        val pending = pendingTransitionRequest
        // A request parked for another state no longer applies.
        if (pending != null && pending.fromStateId != fromStateId) {
            pendingTransitionRequest = null
        }

        // A fresh visited set per call bounds the recursion through conduits.
        val candidate = findValidTransitionFromState(fromStateId, updateContext, mutableSetOf())
        if (candidate != null) {
            val activePending = pendingTransitionRequest
            // A NATURAL candidate wins immediately if nothing is pending or it strictly outranks
            // the pending request, which it cancels. For example, a pending priority-5 request
            // blocks a priority-3 NATURAL candidate, and the candidate is discarded for this
            // frame.
            if (candidate.switchMode == StateTransitionSwitchMode.NATURAL &&
                (activePending == null || candidate.priority > activePending.transition.priority)
            ) {
                if (activePending != null) {
                    pendingTransitionRequest = null
                }
                return candidate
            }

            // A deferred candidate replaces the pending request only with strictly higher
            // priority. Equal priority keeps the older request.
            if (candidate.switchMode != StateTransitionSwitchMode.NATURAL &&
                (activePending == null || candidate.priority > activePending.transition.priority)
            ) {
                pendingTransitionRequest = PendingTransitionRequest(candidate, fromStateId)
            }
        }

        // Whatever is pending, new or old, is released only when it belongs to this state and its
        // condition holds.
        val request = pendingTransitionRequest ?: return null
        if (request.fromStateId != fromStateId) return null

        // Unready requests stay parked and are checked again next frame.
        if (!isPendingTransitionReady(request)) return null

        pendingTransitionRequest = null
        return request.transition
    }

    /**
     * NATURAL requests are always ready. The other modes consult the current state's playback
     * data.
     */
    private fun isPendingTransitionReady(request: PendingTransitionRequest): Boolean {
        val playback = currentStatePlaybackData()
        return when (request.transition.switchMode) {
            StateTransitionSwitchMode.NATURAL -> true
            // Waits until the playback reports both finished and canExit. With no playback data,
            // the request is never ready.
            StateTransitionSwitchMode.WAIT_ANIMATION_END -> playback?.finished == true && playback.canExit
            StateTransitionSwitchMode.WAIT_PLAY_TIME -> {
                // An invalid or missing switch time counts as 0, which makes the request ready at
                // once. The elapsed value prefers playback data over state time. For example, a
                // switch time of 1.5 with 1.2 elapsed keeps waiting.
                val target = request.transition.switchAtTime?.takeIf { it.isFinite() && it >= 0f } ?: 0f
                val elapsed = playback?.elapsed?.takeIf { it.isFinite() } ?: stateElapsedTime
                elapsed >= target
            }
        }
    }

    /**
     * Playback data of the current state, falling back to the output chosen by
     * selectStatePlaybackOutput when the state's own data is unavailable.
     */
    private fun currentStatePlaybackData(): ActiveAnimationData? {
        val current = currentStateId ?: return selectStatePlaybackOutput()?.let { ActiveAnimationData.fromAny(it.anyValue) }
        return statePlaybackData(current) ?: selectStatePlaybackOutput()?.let { ActiveAnimationData.fromAny(it.anyValue) }
    }

    private fun statePlaybackData(stateId: String): ActiveAnimationData? {
        // A port input is read first, for any state with a port name, even one that also has a
        // graph.
        val direct = findStateDefinition(stateId)
            ?.takeIf { it.posePortName.isNotBlank() }
            ?.let { state -> getInputOrNull(state.posePortName)?.let { ActiveAnimationData.fromAny(it.anyValue) } }
        // The cache here still holds the previous evaluate's output, or a warm-evaluated one,
        // because update runs before this frame's evaluate.
        val cached = stateGraphOutputCache[stateId]?.let { ActiveAnimationData.fromAny(it.anyValue) }
        return direct ?: cached
    }

    /**
     * Only the exact string "interrupted" counts.
     */
    private fun currentStatePlaybackInterrupted(): Boolean {
        return currentStatePlaybackData()?.exitReason == "interrupted"
    }

    /**
     * 从指定状态查找有效的出口过渡。
     * <p>
     * 如果指定状态是 Conduit，则向下递归检查其出口。只有普通状态作为最终目标时返回。
     * </p>
     *
     * @param fromStateId 起始状态 ID
     * @param updateContext 更新上下文
     * @param visited 已访问状态集合（防死循环）
     * @return 有效的过渡定义，若无则返回 null
     */
    private fun findValidTransitionFromState(
        fromStateId: String,
        updateContext: UpdateContext,
        visited: MutableSet<String>
    ): TransitionDefinition? {
        val m = machine ?: return null
        
        // 防死循环：如果已经访问过该状态，返回 null
        if (!visited.add(fromStateId)) return null
        
        // Unknown state ids end the search.
        val state = findStateDefinition(fromStateId) ?: return null
        
        // 对于非 Conduit 第一站，确保最小停留时间
        if (fromStateId == currentStateId && !state.isConduit) {
            // The actual current state must be held for 0.016 s before leaving. Conduits reached
            // by recursion skip this check.
            val minTimeBeforeTransition = 0.016f // 约 1 frame
            if (stateElapsedTime < minTimeBeforeTransition) return null
        }
        
        // 先校验 Conduit 入口节点的状态级 entryRule，未满足则当前分支直接阻断
        if (state.isConduit) {
            // A conduit's entry rule gates the whole branch through it.
            val entryRule = state.entryRule
            if (entryRule != null) {
                // The entry rule is evaluated through a synthetic self-transition whose id starts
                // with "$entry@".
                val dummyTransition = TransitionDefinition(
                    id = "\$entry@$fromStateId",
                    fromStateId = fromStateId,
                    toStateId = fromStateId,
                    priority = 0,
                    rule = entryRule,
                    blendMode = TransitionBlendMode.LINEAR
                )
                if (!isRuleSatisfiedInternal(entryRule, dummyTransition, updateContext.graphContext, 0)) {
                    return null
                }
            }
        }
        
        // 获取并排序该状态的所有出口
        val transitionsFromState = m.transitions
            .filter { it.fromStateId == fromStateId }
            .sortedByDescending { it.priority }
        
        // 遍历所有出口，找到第一个满足规则的
        for (transition in transitionsFromState) {
            // Transitions are tried in descending priority. Ties keep definition order, because
            // sortedByDescending is stable.
            if (!isRuleSatisfied(transition, updateContext)) continue
            // A satisfied transition can still be vetoed by the locomotion pause guard. The search
            // then moves on to the next candidate.
            if (shouldBlockIdleTransitionForLocomotionPause(transition, updateContext.graphContext)) {
                logger.debug(
                    "StateMachineNode ${definition.id}: 暂停保护阻止过渡 ${transition.fromStateId} -> ${transition.toStateId}"
                )
                continue
            }
            
            // Transitions whose target state is unknown are skipped.
            val toState = findStateDefinition(transition.toStateId) ?: continue
            
            if (toState.isConduit) {
                // 目标是 Conduit，需要递归查找后续
                val finalTransition = findValidTransitionFromState(transition.toStateId, updateContext, visited)
                if (finalTransition != null) {
                    return finalTransition // 返回最终的非 Conduit 状态的过渡
                }
                // 如果递归没找到，继续查找下一个出口
            } else {
                // 目标不是 Conduit，直接返回
                return transition
            }
        }
        
        return null
    }

    /**
     * 通过参数名读取原始值：以 $ 开头时经 ParameterBinding 解析（失败返回 null），否则读取图参数。
     */
    private fun resolveTransitionRuleRawValue(paramName: String, graphContext: GraphContext?): Any? {
        // The same lookup as the comparison rule, except that parse failures return null without a
        // warning.
        return if (paramName.startsWith("$") && graphContext != null) {
            try {
                ParameterBinding.parse(paramName).resolve(graphContext)
            } catch (_: Exception) {
                null
            }
        } else {
            getGraphParameter(paramName, graphContext)
        }
    }

    /**
     * 将原始值转为可用于调试诊断的 Float。
     * 返回 null 表示原始值不可比较（例如缺失、非法类型、无效数值）。
     */
    private fun rawToDebugFloat(raw: Any?): Float? {
        // Missing, non-numeric or non-finite values all yield null. Booleans map to 1 or 0.
        if (raw == null) {
            return null
        }

        val num = when (raw) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull()
            is Boolean -> if (raw) 1f else 0f
            else -> null
        }

        return num?.takeIf { it.isFinite() }
    }

    /**
     * 比较浮点数
     */
    private fun compareDebugValue(value: Float, op: String, threshold: Float): Boolean {
        // An unknown operator yields false.
        return when (op) {
            "<" -> value < threshold
            "<=" -> value <= threshold
            ">" -> value > threshold
            ">=" -> value >= threshold
            "==" -> value == threshold
            "!=" -> value != threshold
            else -> false
        }
    }

    /**
     * Blocks moves into an "idle" state while locomotion pause protection is on.
     */
    private fun shouldBlockIdleTransitionForLocomotionPause(
        transition: TransitionDefinition,
        graphContext: GraphContext?
    ): Boolean {
        // Without a context, nothing is blocked.
        if (graphContext == null) return false
        // Matching is a case-insensitive substring test. For example, "run" to "land_idle" can be
        // blocked, while "idle_a" to "idle_b" never is.
        if (!transition.toStateId.contains("idle", ignoreCase = true)) return false
        if (transition.fromStateId.contains("idle", ignoreCase = true)) return false
        return isLocomotionPauseProtectionActive(graphContext)
    }

    private fun isLocomotionPauseProtectionActive(graphContext: GraphContext?): Boolean {
        // Protection is active if any listed parameter reads as truthy. With no machine, the
        // machine-specific names degrade to an empty id.
        return listOf(
            "stateMachine.pause",
            "stateMachine.pause.${machine?.id ?: ""}",
            "stateMachine.${machine?.id ?: ""}.pause",
            "spark.mesh_recovery.wait_repress",
            "spark.predict_ik.interruption_pause.active",
            "spark.stair_path.takeover.active",
            "spark.predict_ik.root_motion_takeover.active"
        ).any { isTruthyGraphValue(getGraphParameter(it, graphContext)) }
    }

    /**
     * Non-collection values count as size 0.
     */
    private fun readPathSize(raw: Any?): Int {
        return (raw as? Collection<*>)?.size ?: 0
    }

    /**
     * Enter events are logged and written to "stateMachine.lastEvent". With several events, the
     * parameter ends up holding the last one.
     */
    private fun triggerEnterEvents(stateId: String) {
        val state = findStateDefinition(stateId) ?: return
        if (state.onEnterEvents.isEmpty()) return
        // Events are processed in definition order.
        state.onEnterEvents.forEach { logStateEvent("enter", state.id, it) }
    }

    private fun triggerExitEvents(stateId: String) {
        val state = findStateDefinition(stateId) ?: return
        if (state.onExitEvents.isEmpty()) return
        state.onExitEvents.forEach { logStateEvent("exit", state.id, it) }
    }

    /**
     * A null id yields null without a lookup.
     */
    private fun findStateDefinition(stateId: String?): StateDefinition? =
        if (stateId != null) stateDefinitionsById[stateId] else null

    /**
     * 真正的状态完整 reset 入口。
     */
    private fun resetStateInternal(stateId: String) {
        // Clears the state's cached output, resets its graph, removes its per-bone data and resets
        // its clip timer.
        resetStateRuntime(stateId)
        // The weight is zeroed here, and the same update's weight rebuild assigns the real value.
        stateWeights[stateId] = 0f
        // A freshly reset state does not need a final zero-weight update.
        statesPendingZeroWeightUpdate.remove(stateId)
        logger.debug("StateMachineNode ${definition.id}: 状态 '$stateId' 已完整重置")
    }

    /**
     * Runtime reset without touching weights, shared by resetToEntryState and resetStateInternal.
     */
    private fun resetStateRuntime(stateId: String) {
        stateGraphOutputCache.remove(stateId)
        stateGraphInstances[stateId]?.reset()
        // Removes only the per-bone keys equal to the state id.
        perBoneBlendData.values.forEach { it.weights.remove(stateId) }
        clearClipTimeRemainingForState(stateId)
    }

    /**
     * Writes Float.MAX_VALUE to the state's "clip.<tag>.timeRemaining", so TimeRemaining rules
     * cannot fire on a stale value before the clip reports again.
     */
    private fun clearClipTimeRemainingForState(stateId: String) {
        val state = findStateDefinition(stateId) ?: return
        val animTag = state.animTag ?: return
        val key = "clip.$animTag.timeRemaining"
        try {
            // A failed write is only logged at debug level.
            graphInstance.setParameter(key, Float.MAX_VALUE)
        } catch (e: Exception) {
            logger.debug("StateMachineNode ${definition.id}: 无法重置参数 $key", e)
        }
    }

    /**
     * Each event produces an info log line and a payload written to a graph parameter.
     */
    private fun logStateEvent(phase: String, stateId: String, event: StateEventDefinition) {
        logger.info("StateMachineNode ${definition.id}: state $stateId $phase event '${event.id}'")
        // Payload format "<state>:<phase>:<event>", for example "jump:enter:play_sound".
        val payload = "$stateId:$phase:${event.id}"
        try {
            graphInstance.setParameter("stateMachine.lastEvent", payload)
        } catch (e: Exception) {
            logger.warn("StateMachineNode ${definition.id}: 写入图参数 stateMachine.lastEvent 失败", e)
        }
    }

    /**
     * Publishes whether the current state is a result state. It writes false when there is no
     * current state or the state is unknown.
     */
    private fun updateResultStateFlag() {
        val m = machine ?: return
        // Compares with == true, because isResult may be null.
        val isResult = currentStateId?.let { sid ->
            m.states.find { it.id == sid }?.let { state -> state.isResult == true } ?: false
        } ?: false
        try {
            // A failed write is logged as a warning.
            graphInstance.setParameter("stateMachine.isInResult", isResult)
        } catch (e: Exception) {
            logger.warn("StateMachineNode ${definition.id}: 写入图参数 stateMachine.isInResult 失败", e)
        }
    }

    /**
     * 根据当前权重重算 stateMachine.playRate。
     *
     * 转向状态优先使用运行时参数 turn_play_rate（数值或可解析为数值的字符串），
     * 否则使用状态定义上的 playRate。
     */
    private fun updateEffectivePlayRate() {
        // Weighted average of per-state play rates over all states with positive weight.
        val m = machine ?: return
        var weightedSum = 0f
        var totalWeight = 0f

        // turn_play_rate counts only if it is a positive finite number or numeric string. Read
        // errors count as absent.
        val dynamicTurnPlayRate = try {
            when (val value = graphInstance.getParameter("turn_play_rate")) {
                is Number -> value.toFloat()
                is String -> value.toFloatOrNull()
                else -> null
            }?.takeIf { it.isFinite() && it > 0f }
        } catch (_: Exception) {
            null
        }

        // States without a rate, or with a turn state but no usable turn rate and no defined rate,
        // are excluded from both sums.
        m.states.forEach { state ->
            val weight = (stateWeights[state.id] ?: 0f)
            if (weight <= 0f) return@forEach
            val effectivePlayRate = when {
                // States whose id starts with "turn_" use the runtime turn rate first.
                isTurnState(state.id) && dynamicTurnPlayRate != null -> dynamicTurnPlayRate
                state.playRate != null -> state.playRate
                else -> return@forEach
            }
            // For example, walk at 0.6 with rate 1.0 and run at 0.4 with rate 1.5 give 0.6 + 0.6 =
            // 1.2 over 1.0, so 1.2.
            weightedSum += weight * effectivePlayRate
            totalWeight += weight
        }

        // With no contributing state, both play-rate parameters are set back to 1.
        if (totalWeight <= 0f) {
            // 没有任何状态贡献权重（极端情况），回退到基础值
            resetPlayRateParameter()
            return
        }

        // Renormalizes by the contributing weight only.
        var effectivePlayRate = weightedSum / totalWeight
        // NaN, infinite and non-positive averages are logged and replaced by 1.
        if (!(effectivePlayRate.isFinite() && effectivePlayRate > 0f)) {
            logger.warn("StateMachineNode ${definition.id}: 计算得到的有效 playRate=$effectivePlayRate 非法, 回落为 1.0")
            resetPlayRateParameter()
            return
        }

        // 只限制在合理的非负正范围，避免极端情况下产生异常值
        if (effectivePlayRate < 0.01f || effectivePlayRate > 10f) {
            // Out-of-range values are clamped with a warning. For example, 12 becomes 10 and 0.005
            // becomes 0.01.
            val clamped = effectivePlayRate.coerceIn(0.01f, 10f)
            logger.warn("StateMachineNode ${definition.id}: 有效 playRate=$effectivePlayRate 超出建议范围, 将裁剪为 $clamped")
            effectivePlayRate = clamped
        }

        try {
            // 写入运行参数 playRate 和 stateMachine.playRate（供外部读取）
            graphInstance.setParameter(getScopedPlayRateParamName(), effectivePlayRate)
            // The same value goes to the machine-scoped name and to the shared
            // "stateMachine.playRate".
            graphInstance.setParameter("stateMachine.playRate", effectivePlayRate)
        } catch (e: Exception) {
            logger.warn(
                "StateMachineNode ${definition.id}: 写入图参数 ${getScopedPlayRateParamName()} 或 stateMachine.playRate 失败",
                e
            )
        }
    }

    /**
     * Writes 0 to both play-rate parameters while the machine is paused.
     */
    private fun updatePausedPlayRate() {
        try {
            graphInstance.setParameter(getScopedPlayRateParamName(), 0f)
            graphInstance.setParameter("stateMachine.playRate", 0f)
        } catch (e: Exception) {
            logger.warn("StateMachineNode ${definition.id}: 写入暂停 playRate 参数 ${getScopedPlayRateParamName()} 或 stateMachine.playRate 失败", e)
        }
    }

    /**
     * Decides whether update should freeze the machine. REUSE mode always does, and so does any
     * truthy pause, interrupt or freeze parameter.
     */
    private fun isTransitionPauseActive(context: UpdateContext, graphContext: GraphContext?): Boolean {
        // REUSE 更新模式下直接视为暂停
        if (context.updateMode == GraphUpdateMode.REUSE) return true

        // Includes every evaluate-time pause parameter.
        if (graphContext?.let { isStateMachinePauseActive(it) } == true) return true

        // Without a machine, only the checks above can report a pause.
        val machineId = machine?.id ?: return false
        val candidateParams = listOf(
            "stateMachine.pause.$machineId",
            "stateMachine.interrupted.$machineId",
            "stateMachine.$machineId.pause",
            "stateMachine.$machineId.interrupted",
            "stateMachine.pause",
            "stateMachine.paused",
            "stateMachine.interrupted",
            "stateMachine.freeze"
        )

        // Any single truthy parameter is enough.
        return candidateParams.any { parameter ->
            isTruthyGraphValue(getGraphParameter(parameter, graphContext))
        }
    }

    /**
     * Shared by update and evaluate. Evaluate uses it to serve the cached pose, and update uses it
     * to freeze transitions.
     */
    private fun isStateMachinePauseActive(graphContext: GraphContext?): Boolean {
        val machineId = machine?.id ?: ""
        val candidateParams = listOf(
            "stateMachine.pause.$machineId",
            "stateMachine.interrupted.$machineId",
            "stateMachine.$machineId.pause",
            "stateMachine.$machineId.interrupted",
            "stateMachine.pause",
            "stateMachine.paused",
            "stateMachine.interrupted",
            "stateMachine.freeze",
            "spark.mesh_recovery.wait_repress",
            "spark.predict_ik.interruption_pause.active"
        )
        return candidateParams.any { parameter ->
            isTruthyGraphValue(getGraphParameter(parameter, graphContext))
        }
    }

    /**
     * For example, " Yes " and "pause" are truthy, "0" is not, 2.5 is truthy, NaN is not. Other
     * types are never truthy.
     */
    private fun isTruthyGraphValue(value: Any?): Boolean =
        when (value) {
            is Boolean -> value
            is Number -> value.toDouble().isFinite() && value.toDouble() != 0.0
            is String -> value.trim().lowercase() in setOf("interrupted", "freeze", "paused", "1", "y", "on", "yes", "true", "pause", "interrupt")
            else -> false
        }

    /**
     * A case-insensitive prefix test, so "Turn_Left" also counts.
     */
    private fun isTurnState(stateId: String): Boolean =
        stateId.startsWith("turn_", ignoreCase = true)

    /**
     * Restores the neutral play rate 1 on both names. Failures are only logged at debug level.
     */
    private fun resetPlayRateParameter() {
        try {
            graphInstance.setParameter(getScopedPlayRateParamName(), 1.0f)
            graphInstance.setParameter("stateMachine.playRate", 1.0f)
        } catch (e: Exception) {
            logger.debug("StateMachineNode ${definition.id}: 重置 ${getScopedPlayRateParamName()} / stateMachine.playRate 失败", e)
        }
    }

    /**
     * 从当前激活的过渡中收集骨骼级权重数据。
     */
    private fun updatePerBoneBlendData(context: UpdateContext) {
        // Rebuilt from nothing every update, so per-bone weights never outlive the links that
        // produced them.
        perBoneBlendData.clear()

        val graphContext = context.graphContext
        val graphDef = graphContext?.graphDefinition

        for (entry in activeTransitions) {
            // Links without a non-blank profile id contribute nothing.
            val profileId = entry.blendProfileId?.takeIf { it.isNotBlank() } ?: continue
            // Profiles are looked up in the current graph definition. A missing definition or
            // profile skips the link.
            val profile = graphDef?.findBlendProfile(profileId)
            if (profile == null) {
                logger.trace("StateMachineNode ${definition.id}: 过渡 ${entry.previousStateId}->${entry.nextStateId} 的 BlendProfile '$profileId' 未找到")
                continue
            }

            // 将过渡 alpha 乘以每骨骼 scale，得到该骨骼最终权重
            for (profileEntry in profile.entries) {
                val boneName = profileEntry.boneName
                val scale = profileEntry.scale
                // Non-finite scales are skipped. Negative scales are stored, but the evaluator
                // then falls back to the link alpha because it only accepts non-negative values.
                if (!scale.isFinite()) {
                    logger.trace("StateMachineNode ${definition.id}: BlendProfile '${profile.id}' 中骨骼 '$boneName' 的 scale=$scale 非法，跳过")
                    continue
                }
                // For example, alpha 0.5 with scale 0.4 stores 0.2 for the bone under
                // "transition_<prev>_<next>".
                perBoneBlendData
                    .getOrPut(boneName) { PerBoneStateBlendData(boneName) }
                    .accumulate("transition_${entry.previousStateId}_${entry.nextStateId}", entry.alpha * scale)
            }
        }

        if (perBoneBlendData.isNotEmpty()) {
            logger.trace("StateMachineNode ${definition.id}: perBoneBlendData updated, ${perBoneBlendData.size} bones affected")
        }
    }

    /**
     * Updates the nested graph of every weighted state, plus the final zero-weight update for
     * states that just dropped out. It honours the warmup budget and records slow updates.
     */
    private fun updateStateGraphs(context: UpdateContext) {
        val updateStartedAt = System.nanoTime()
        var updatedStateGraphs = 0
        try {
            // Needs both a machine and a parent context.
            val mdl = machine ?: return
            val parentGraphContext = context.graphContext ?: return

            val sharedParams = graphInstance.parameterStorage
            // Iterates in weight-map order, which is definition order.
            for ((stateId, localWeight) in stateWeights.entries) {
                // A state at near-zero weight is updated only if it is queued for its final
                // release. When the outer weight is near zero, the whole pass is skipped unless
                // this is a restart or release.
                val zeroWeightRelease = localWeight <= 0.0001f && stateId in statesPendingZeroWeightUpdate
                if ((localWeight <= 0.0001f && !zeroWeightRelease) ||
                    (context.weight <= 0.0001f && !context.playbackRestart && !context.playbackRelease)
                ) {
                    continue
                }

                // Warmup stops as soon as the time budget is spent. Remaining states are picked up
                // on a later call.
                if (context.warmupPreload && context.remainingWarmupBudgetNanos() <= 0L) {
                    return
                }

                val state = mdl.states.find { it.id == stateId }
                // States without a pose graph have nothing to update, but still clear their
                // release flag.
                if (state?.poseGraphId == null) {
                    if (zeroWeightRelease) statesPendingZeroWeightUpdate -= stateId
                    continue
                }

                // Creates the instance on demand and stores it for later frames.
                val childGI = stateGraphInstances[stateId] ?: createStateGraphInstance(state, parentGraphContext)?.also {
                    stateGraphInstances[stateId] = it
                }

                if (childGI == null) {
                    if (zeroWeightRelease) statesPendingZeroWeightUpdate -= stateId
                    continue
                }

                // A fresh sub-context per update shares the parent's parameter storage.
                val subCtx = parentGraphContext.createSubContext(
                    childGI.definition,
                    emptyMap(),
                    sharedParams,
                )

                // Notifies from this state carry the machine id and state id, appended to any
                // enclosing stack of (machine, state) pairs.
                val nodeNotifyContext = AnimationNotifyContext(
                    mdl.id,
                    stateId,
                    context.notifyContext?.stack.orEmpty() + (mdl.id to stateId),
                )

                val stateUpdateStartedAt = System.nanoTime()
                // A released state runs once at weight 0 with forceUpdate. Others get the product
                // of outer and local weight.
                val stateUpdateContext = context.copy(
                    weight = if (zeroWeightRelease) 0f else effectiveChildWeight(context.weight, localWeight),
                    graphContext = subCtx,
                    notifyContext = nodeNotifyContext,
                    forceUpdate = context.forceUpdate || zeroWeightRelease,
                )
                // update always runs. The pass that follows is either a warmup slice or a full
                // pass.
                childGI.update(stateUpdateContext)

                // During warmup, the pass runs in slices within the remaining budget.
                if (context.warmupPreload) {
                    val remainingBudgetNanos = stateUpdateContext.remainingWarmupBudgetNanos()
                    if (remainingBudgetNanos <= 0L) return

                    // Resumes from the stored layer and node indices, or from 0 and 0 the first
                    // time.
                    val pendingProgress = stateGraphWarmupProgress[stateId]
                    val warmupSlice = childGI.executeUpdatePassWarmupSlice(
                        stateUpdateContext,
                        pendingProgress?.first ?: 0,
                        pendingProgress?.second ?: 0,
                        remainingBudgetNanos,
                    )
                    // A completed slice counts as prepared for this frame. Otherwise the resume
                    // point is saved.
                    if (warmupSlice.complete) {
                        stateGraphWarmupProgress.remove(stateId)
                        stateGraphsPreparedThisFrame += stateId
                    } else {
                        stateGraphWarmupProgress[stateId] = warmupSlice.nextLayerIndex to warmupSlice.nextNodeIndex
                    }
                } else {
                    // A normal pass discards stale warmup progress.
                    stateGraphWarmupProgress.remove(stateId)
                    childGI.executeUpdatePass(stateUpdateContext)
                    stateGraphsPreparedThisFrame += stateId
                }
                // In warmup-style updates, the state's output is evaluated right away and cached,
                // so the next evaluate can reuse it.
                if (shouldWarmStateGraphEvaluation(context)) {
                    val evaluateStartedAt = System.nanoTime()
                    try {
                        // runBlocking blocks until the suspend evaluation finishes. Warm
                        // evaluations of 50 ms or more are reported.
                        stateGraphOutputCache[stateId] = runBlocking {
                            childGI.updateStateGraphsOutput(subCtx)
                        }
                    } finally {
                        val evaluateDurationNanos = System.nanoTime() - evaluateStartedAt
                        if (evaluateDurationNanos >= 50_000_000L) {
                            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                                parentGraphContext,
                                graphInstance.definition.id,
                                "state_machine.stateGraph.warmEvaluate",
                                evaluateDurationNanos,
                                "state=$stateId stateGraph=${state.poseGraphId} localWeight=${formatDebugFloat(localWeight)} outerWeight=${formatDebugFloat(context.weight)} node=${definition.id} machine=${mdl.id}",
                            )
                        }
                    }
                }
                // The final zero-weight update is one-shot.
                if (zeroWeightRelease) statesPendingZeroWeightUpdate -= stateId
                updatedStateGraphs++

                val stateUpdateDurationNanos = System.nanoTime() - stateUpdateStartedAt
                if (stateUpdateDurationNanos >= 50_000_000L) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        parentGraphContext,
                        graphInstance.definition.id,
                        "state_machine.stateGraph.update",
                        stateUpdateDurationNanos,
                        "state=$stateId stateGraph=${state.poseGraphId} localWeight=${formatDebugFloat(localWeight)} outerWeight=${formatDebugFloat(context.weight)} node=${definition.id} machine=${mdl.id}",
                    )
                }
                // Checks the budget again after each state, so one expensive graph ends the warmup
                // call.
                if (context.warmupPreload && context.remainingWarmupBudgetNanos() <= 0L) return
            }
        } finally {
            val updateDurationNanos = System.nanoTime() - updateStartedAt
            if (updateDurationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context.graphContext,
                    graphInstance.definition.id,
                    "state_machine.updateStateGraphs",
                    updateDurationNanos,
                    "updatedStates=$updatedStateGraphs ${stateMachineTraceDetail(context)}",
                )
            }
        }
    }

    /**
     * Warm evaluation needs all of the following: the no-op command sink (compared by identity), a
     * warmup deadline, real weight, and no release.
     */
    private fun shouldWarmStateGraphEvaluation(context: UpdateContext): Boolean =
        context.commandSink === NoopGraphCommandSink &&
            context.warmupDeadlineNanos > 0L &&
            context.weight > 0.0001f &&
            !context.playbackRelease

    /**
     * One-line summary of the machine state for diagnostics. The timing fields show "-" when no
     * update context is given.
     */
    private fun stateMachineTraceDetail(context: UpdateContext?): String =
        "node=${definition.id} machine=${machine?.id ?: "unknown"} current=${currentStateId ?: "-"} active=${isActive} " +
            "nodeWeight=${formatDebugFloat(weight)} dt=${context?.let { formatDebugFloat(it.deltaTime) } ?: "-"} animDt=${context?.let { formatDebugFloat(it.animationDeltaTime) } ?: "-"} " +
            "weights=${activeStateWeightsDebug()} activeTransitions=${activeTransitionsDebug()}"

    /**
     * Times a block and reports it when it takes 50 ms or more. The block's result is returned,
     * and its exceptions pass through after the timing is recorded.
     */
    private inline fun <T> measureStateMachineUpdateStage(
        context: UpdateContext,
        stage: String,
        block: () -> T,
    ): T {
        val startedAt = System.nanoTime()
        return try {
            block()
        } finally {
            val durationNanos = System.nanoTime() - startedAt
            if (durationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context.graphContext,
                    graphInstance.definition.id,
                    "state_machine.update.$stage",
                    durationNanos,
                    stateMachineTraceDetail(context),
                )
            }
        }
    }

    /**
     * For example, "idle:0.750,walk:0.250". States at or below 0.0001 are omitted, and an empty
     * result becomes "-".
     */
    private fun activeStateWeightsDebug(): String =
        stateWeights.asSequence()
            .filter { (_, weight) -> weight > 0.0001f }
            .joinToString(separator = ",") { (stateId, weight) ->
                "$stateId:${formatDebugFloat(weight)}"
            }
            .ifBlank { "-" }

    /**
     * One entry per link, as previous->next:alpha:logic:blend, or "-" when the chain is empty.
     */
    private fun activeTransitionsDebug(): String =
        activeTransitions.joinToString(separator = ",") { entry ->
            "${entry.previousStateId}->${entry.nextStateId}:${formatDebugFloat(entry.alpha)}:${entry.logicType.name}:${entry.blendMode.name}"
        }.ifBlank { "-" }

    /**
     * 构建调试快照。
     *
     * @param enablePerBone 是否包含逐骨骼权重 Map。
     * @return null 表示节点未激活或未初始化
     */
    internal fun buildDebugSnapshot(enablePerBone: Boolean): StateMachineSnapshot? {
        // Returns null before initialization succeeds or while inactive.
        machine ?: return null
        if (!isActive) return null
        // Weights, links and per-bone maps are copied, so later updates do not change a snapshot
        // already handed out.
        val weightsCopy = stateWeights.toMap()
        val transitionsCopy = activeTransitions.map { t ->
            TransitionSnapshot(
                t.previousStateId,
                t.nextStateId,
                t.alpha,
                t.logicType.name,
                t.blendMode.name,
            )
        }
        // Per-bone weights are included only on request and only when present.
        val perBone = if (enablePerBone && perBoneBlendData.isNotEmpty()) {
            perBoneBlendData.mapValues { (_, v) -> v.weights.toMap() }
        } else null
        return StateMachineSnapshot(
            currentStateId,
            weightsCopy,
            transitionsCopy,
            stateElapsedTime,
            perBone,
        )
    }

    /**
     * 过渡期间的 root motion 计算。
     */
    private fun computeRootMotionForTransitions(
        m: StateMachineDefinition,
        context: GraphContext,
    ): RootMotionData? = computeRootMotionForTransitionPolicy(m, context, emptyMap())

    /**
     * Evaluates every weighted state and blends their authorized root motion by local weight.
     */
    private fun computeBlendedRootMotionForTransitions(
        m: StateMachineDefinition,
        context: GraphContext,
    ): RootMotionData? {
        val sourceEntries = LinkedHashMap<String, NodeOutput>()
        // Iterates in weight-map order, skipping states at or below 0.0001 and states without an
        // output.
        for ((stateId, w) in stateWeights) {
            if (w <= 0.0001f) continue
            val output = getStateOutput(stateId, m, context) ?: continue
            sourceEntries[stateId] = output
        }
        return NodeOutput.blendAuthorizedRootMotion(*weightedRootMotionSources(sourceEntries))
    }

    /**
     * 稳定状态的 root motion 提取。
     *
     * 只有当前状态的输出带有 authorized root motion 配置时才返回其 root motion，
     * 否则返回 null。
     */
    private fun computeRootMotionForStableState(
        m: StateMachineDefinition,
        context: GraphContext,
    ): RootMotionData? {
        // Requires a current state that exists in the definition, has weight, and produces an
        // output with an authorized config. Any missing piece yields null.
        val stateId = currentStateId ?: return null
        val state = m.states.find { it.id == stateId } ?: return null
        val weight = stateWeights[stateId] ?: 0f
        // A current state without weight, such as a conduit, gives no root motion.
        if (weight <= 0.0001f) return null
        val output = getStateOutput(stateId, m, context) ?: return null
        // Unauthorized root motion is not passed on.
        if (NodeOutput.authorizedRootMotionConfigOf(output) == null) return null
        return output.rootMotion
    }

    /**
     * Evaluates the custom-pose sub-graph of a CUSTOM_POSE link, with the previous and next state
     * poses made available to it. Any missing piece, or an error, falls back to the standard
     * blend.
     */
    private fun evaluateCustomPoseTransition(
        entry: ActiveTransitionEntry,
        m: StateMachineDefinition,
        context: GraphContext
    ): NodeOutput {
        val graphIdLoc = entry.customPoseGraphId
        // A link without a graph id cannot be evaluated as custom.
        if (graphIdLoc == null) {
            logger.warn("StateMachineNode ${definition.id}: CUSTOM_POSE 过渡没有 customPoseGraphId，降级为标准混合")
            return fallbackToStandardBlend(m, context)
        }
        val graphId = graphIdLoc.toString()

        val entryKey = entry.entryKey
        // The instance is created by updateCustomPoseTransitions during update. Before that, this
        // path falls back.
        val instance = customPoseGraphInstances[entryKey]
        val subGraphDef = GraphRegistry.get(graphIdLoc)
        if (instance == null || subGraphDef == null) {
            logger.warn("StateMachineNode ${definition.id}: CUSTOM_POSE 子图 $graphId 未加载，降级为标准混合")
            return fallbackToStandardBlend(m, context)
        }

        // Gives the sub-graph the poses of both ends of the link.
        val poseCache = buildTransitionPoseCache(entry, m, context)
        val subParams = customPoseGraphParameters.getOrPut(entryKey) { mutableMapOf<String, Any>() }

        // Private parameter storage per entry keeps the transition parameters of one link separate
        // from another.
        val subContext = context.createSubContext(
            subGraphDefinition = subGraphDef,
            parameterMapping = emptyMap(),
            parameterStorage = subParams,
            transitionPoseCacheOverride = poseCache,
        )

        val outputFromSubGraph = try {
            runBlocking {
                instance.evaluateOutputWithRootMotion(subContext, false)
            }
        } catch (e: Exception) {
            logger.error("StateMachineNode ${definition.id}: CUSTOM_POSE 子图 $graphId 评估失败", e)
            return fallbackToStandardBlend(m, context)
        }

        // Computed up front as the fallback in case the sub-graph authorizes nothing.
        val fallbackConfig = selectRootMotionConfigForStandardBlend(m, context, emptyMap())
        val subGraphConfig = NodeOutput.authorizedRootMotionConfigOf(outputFromSubGraph)
        // The sub-graph's root motion wins only when it is authorized and present. Otherwise the
        // chain or stable-state computation is used.
        val finalRootMotion = if (subGraphConfig != null && outputFromSubGraph.rootMotion != null) {
            outputFromSubGraph.rootMotion
        } else if (activeTransitions.isNotEmpty()) {
            computeRootMotionForTransitions(m, context)
        } else {
            computeRootMotionForStableState(m, context)
        }

        // The config follows the same preference as the root motion. The payload prefers the
        // sub-graph's playback payload over the state output's.
        return NodeOutput.fromPose(
            pose = outputFromSubGraph.pose ?: PoseData.empty(),
            rootMotion = finalRootMotion,
            rootMotionAuthorized = (subGraphConfig ?: fallbackConfig) != null,
            rootMotionConfig = subGraphConfig ?: fallbackConfig,
            headLookControl = outputFromSubGraph.headLookControl,
        ).copy(
            anyValue = NodeOutput.playbackPayloadOf(outputFromSubGraph)
                ?: NodeOutput.playbackPayloadOf(selectStatePlaybackOutput())
        )
    }

    /**
     * Standard blend used when a custom-pose link cannot be evaluated: baseline, optional per-bone
     * override, root motion and head look.
     */
    private fun fallbackToStandardBlend(m: StateMachineDefinition, context: GraphContext): NodeOutput {
        val baselinePose = evaluateBaselinePose(m, context)
        val finalPose = if (perBoneBlendData.isNotEmpty()) {
            evaluateWithPerBoneOverride(m, context, baselinePose)
        } else baselinePose

        // Same root-motion choice as the standard path when no cached outputs are passed.
        val rootMotion = if (activeTransitions.isNotEmpty()) {
            computeRootMotionForTransitions(m, context)
        } else {
            computeRootMotionForStableState(m, context)
        }
        val authorizedConfig = selectRootMotionConfigForStandardBlend(m, context, emptyMap())

        val output = NodeOutput.fromPose(
            pose = finalPose,
            rootMotion = rootMotion,
            rootMotionAuthorized = authorizedConfig != null,
            rootMotionConfig = authorizedConfig,
            headLookControl = blendHeadLookForStateWeights(m, context),
        )
        // The playback payload comes from the current or heaviest state, as in the standard path.
        val sourcePayload = NodeOutput.playbackPayloadOf(selectStatePlaybackOutput())
        return output.copy(anyValue = sourcePayload)
    }

    /**
     * Builds a map whose keys are "previous" and "next". Ends that are unknown or produce no pose
     * are left out.
     */
    private fun buildTransitionPoseCache(
        entry: ActiveTransitionEntry,
        m: StateMachineDefinition,
        context: GraphContext
    ): Map<String, PoseData> {
        val cache = mutableMapOf<String, PoseData>()
        // Fetched through getStateOutput, so each end is cached and shared with the rest of this
        // evaluate.
        m.states.firstOrNull { it.id == entry.previousStateId }?.let { prevState ->
            val prevOutput = getStateOutput(prevState.id, m, context)
            prevOutput?.pose?.let { cache["previous"] = it }
        }
        m.states.firstOrNull { it.id == entry.nextStateId }?.let { nextState ->
            val nextOutput = getStateOutput(nextState.id, m, context)
            nextOutput?.pose?.let { cache["next"] = it }
        }

        return cache
    }

    /**
     * Keeps exactly one sub-graph instance per CUSTOM_POSE link that has a graph id. It pushes the
     * link's progress into each instance, then updates it.
     */
    private fun updateCustomPoseTransitions(context: UpdateContext) {
        val graphContext = context.graphContext ?: return

        // Keys of links that currently need an instance.
        val activeEntryKeys = activeTransitions
            .filter { it.logicType == TransitionLogicType.CUSTOM_POSE }
            .mapNotNull { entry ->
                if (entry.customPoseGraphId == null) null else entry.entryKey
            }
            .toSet()

        // Release sub-graph instances whose transitions have ended
        val toRemove = customPoseGraphInstances.keys.filter { it !in activeEntryKeys }
        // Destroys each instance before dropping it and its parameter storage.
        for (key in toRemove) {
            customPoseGraphInstances[key]?.destroy()
            customPoseGraphInstances.remove(key)
            customPoseGraphParameters.remove(key)
        }

        for (entry in activeTransitions) {
            if (entry.logicType != TransitionLogicType.CUSTOM_POSE) continue
            val graphIdLoc = entry.customPoseGraphId ?: continue
            val graphId = graphIdLoc.toString()
            val entryKey = entry.entryKey

            // Instances are created the first time a link is seen, and their own parameter map is
            // registered first.
            if (!customPoseGraphInstances.containsKey(entryKey)) {
                val subGraphDef = GraphRegistry.get(graphIdLoc)
                if (subGraphDef == null) {
                    logger.warn("StateMachineNode ${definition.id}: CUSTOM_POSE 过渡引用的子图 $graphId 未在 GraphRegistry 中注册")
                    continue
                }
                // Each instance gets a fresh, private parameter map instead of the parent's
                // storage.
                val subParams = mutableMapOf<String, Any>()
                customPoseGraphParameters[entryKey] = subParams

                val subContext = graphContext.createSubContext(
                    subGraphDefinition = subGraphDef,
                    parameterMapping = emptyMap(),
                    parameterStorage = subParams,
                )
                // Shares only the task executor with the parent graph.
                val subInstance = ParallelGraphInstance(
                    definition = subGraphDef,
                    context = subContext,
                    taskExecutor = graphInstance.getTaskExecutorRef(),
                    sharedParameterStorage = subParams,
                )
                customPoseGraphInstances[entryKey] = subInstance
                logger.debug("StateMachineNode ${definition.id}: 为 CUSTOM_POSE 过渡创建子图实例 $graphId (entryKey=$entryKey)")
            }

            val instance = customPoseGraphInstances[entryKey] ?: continue
            // Publishes the link's alpha, timing and endpoint state ids as "transition.*"
            // parameters for the sub-graph to read.
            instance.setParameter("transition.alpha", entry.alpha)
            instance.setParameter("transition.elapsedTime", entry.elapsedTime)
            instance.setParameter("transition.duration", entry.duration)
            instance.setParameter("transition.previousState", entry.previousStateId)
            instance.setParameter("transition.nextState", entry.nextStateId)

            // getOrPut keeps a parameter map available even if one was missing.
            val subParams = customPoseGraphParameters.getOrPut(entryKey) { mutableMapOf<String, Any>() }
            val subContext = graphContext.createSubContext(
                subGraphDefinition = instance.definition,
                parameterMapping = emptyMap(),
                parameterStorage = subParams,
            )

            // The sub-graph is updated with the parent's timing but its own context.
            val contextForInstance = context.copy(graphContext = subContext)
            instance.update(contextForInstance)
        }
    }

    /**
     * Publishes the current clip's remaining time for sync groups, writing 0 when it is unknown.
     */
    private fun updateSyncGroupParameters() {
        // Passes no context, so the value is read from the graph instance's parameters.
        val timeRemaining = queryClipTimeRemainingForCurrentState(null) ?: 0f

        try {
            graphInstance.setParameter("stateMachine.syncGroup.timeRemaining", timeRemaining)
        } catch (e: Exception) {
            logger.warn("StateMachineNode ${definition.id}: 写入 SyncGroup 参数失败", e)
        }
    }

    /**
     * True when the output's payload parses as lifecycle data.
     */
    private fun hasActiveAnimation(entry: Map.Entry<String, NodeOutput>): Boolean =
        ActiveAnimationData.fromAny(entry.value.anyValue) != null

    /**
     * Formats as id:previous->next@alpha/duration.
     */
    private fun formatStairHoldTransition(it: ActiveTransitionEntry): String =
        "${it.transitionId}:${it.previousStateId}->${it.nextStateId}@${formatDebugFloat(it.alpha)}/${formatDebugFloat(it.duration)}"

    /**
     * Expects a Number value. Any other type throws ClassCastException.
     */
    private fun isSignificantWeight(entry: Map.Entry<String, Any>): Boolean =
        (entry.value as Number).toFloat() > 0.0001f

    /**
     * Formats as state=weight, with the same Number cast requirement.
     */
    private fun formatStateWeight(entry: Map.Entry<String, Any>): String {
        val stateId = entry.key
        val weight = (entry.value as Number).toFloat()
        return "$stateId=${formatDebugFloat(weight)}"
    }

    /**
     * Same layout as formatStairHoldTransition.
     */
    private fun formatActiveTransition(entry: ActiveTransitionEntry): String =
        "${entry.transitionId}:${entry.previousStateId}->${entry.nextStateId}" +
            "@${formatDebugFloat(entry.alpha)}/${formatDebugFloat(entry.duration)}"

    /**
     * Shared logger, the weight threshold, and the node's declared ports, metadata and parameter
     * names.
     */
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(StateMachineNode::class.java)

        /**
         * Matches the 0.0001 literal used by most weight checks in the methods above.
         */
        private const val EPSILON = 0.0001f

        /**
         * Statically declared inputs. Per-state pose inputs are read by the port names given in
         * the machine definition.
         */
        val INPUT_PORTS = listOf(
            PortDefinition.poseInput("enabled",     "可用"),
            PortDefinition.headLookInput("head_look", "头部转向"),
        )

        /**
         * The pose plus the lifecycle payload exposed as "active_animation".
         */
        val OUTPUT_PORTS = listOf(
            PortDefinition.poseOutput("pose",      "姿态"),
            PortDefinition.anyOutput("active_animation", "当前动画"),
        )

        /**
         * Descriptive metadata for the node type, with Chinese user-facing text.
         */
        val METADATA = mapOf(
            "type" to GraphNodeType.SOURCE,
            "description" to "状态机节点，托管动画图内联状态机",
            "parameters" to mapOf(
                "stateMachineName" to "状态机名称(必填)"
            ),
            "note" to "需要与AnimationPlaybackController深度集成"
        )

        /**
         * Registry type id of this node.
         */
        const val NODE_TYPE = "sparkcore:state_machine"

        /**
         * These names match the string literals used by the play-rate, pause, result and event
         * writers above.
         */
        const val PLAYRATE_PARAM_NAME = "stateMachine.playRate"

        const val PAUSE_PARAM_NAME = "stateMachine.pause"

        const val PAUSED_PARAM_NAME = "stateMachine.paused"

        const val INTERRUPTED_PARAM_NAME = "stateMachine.interrupted"

        const val FREEZE_PARAM_NAME = "stateMachine.freeze"

        const val RESULT_PARAM_NAME = "stateMachine.isInResult"

        const val LAST_EVENT_PARAM_NAME = "stateMachine.lastEvent"
    }
}

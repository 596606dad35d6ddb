package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.ActiveAnimationTriggerData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.definition.StateMachineDefinition
import cn.velvatec.animation_graph.definition.TransitionLogicType
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.instance.ParallelGraphInstance

class StateMachineNode : NodeInstance() {
    private var machine: StateMachineDefinition? = null

    private val stateWeights: MutableMap<String, Float> = LinkedHashMap()
    private val stateIdByPortName: MutableMap<String, String> = LinkedHashMap()
    private val runtimeWarningKeys: MutableSet<String> = LinkedHashSet()

    private var currentStateId: String? = null
    private var stateElapsedTime: Float = 0f
    private var activatedThisFrame: Boolean = false
    private val activeTransitions: MutableList<ActiveTransitionEntry> = mutableListOf()
    private var transitionSequence: Long = 0L
    private var pendingTransitionRequest: PendingTransitionRequest? = null
    private val customPoseGraphInstances: MutableMap<String, ParallelGraphInstance> = LinkedHashMap()
    private val customPoseGraphParameters: MutableMap<String, Map<String, Any?>> = LinkedHashMap()
    private val stateGraphInstances: MutableMap<String, ParallelGraphInstance> = LinkedHashMap()
    private val stateGraphOutputCache: MutableMap<String, NodeOutput> = LinkedHashMap()
    private var lastStableOutput: NodeOutput? = null
    private var stateEntryBlendSnapshot: StateEntryBlendSnapshot? = null
    private var lastStateEntryBlendTraceSignature: String = ""
    private var externallyReleased: Boolean = false
    private var pendingActionTriggerOutput: ActiveAnimationTriggerData? = null

    companion object {
        private const val EPSILON = 0.0001f
    }

    override fun onDeactivate() {
        super.onDeactivate()
        lastStableOutput = null
        // Released and pending-request flags are cleared so a reactivated machine starts without
        // leftover requests; graph instances are kept until destroy.
        externallyReleased = false
        pendingTransitionRequest = null
        stateEntryBlendSnapshot = null
        lastStateEntryBlendTraceSignature = ""
        resetPlayRateParameter()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Child graphs are destroyed before their maps are cleared, since nothing else holds them.
        stateGraphInstances.values.forEach { it.destroy() }
        stateGraphInstances.clear()
        stateGraphOutputCache.clear()
        runtimeWarningKeys.clear()
        stateEntryBlendSnapshot = null
        customPoseGraphInstances.values.forEach { it.destroy() }
        customPoseGraphInstances.clear()
        customPoseGraphParameters.clear()
    }

    override fun getAnimationInstancesForRootMotion(): Collection<AnimationPlaybackInstance> {
        val current = machine ?: return emptyList()
        val collected = mutableListOf<AnimationPlaybackInstance>()
        for ((stateId, localWeight) in stateWeights) {
            // States are skipped by their weight scaled by this node's weight, e.g. local 0.5 at
            // node weight 0.0001 gives 0.00005 and is dropped.
            if (localWeight * weight <= EPSILON) continue
            stateGraphInstances[stateId]?.let { instance ->
                collected.addAll(instance.collectAnimationInstancesForRootMotion())
            }
        }
        for (entry in activeTransitions) {
            // Only custom-pose transitions own a separate graph keyed by the entry key; other
            // transitions add no root-motion sources here.
            if (entry.logicType == TransitionLogicType.CUSTOM_POSE) {
                customPoseGraphInstances[entry.entryKey]?.let { instance ->
                    collected.addAll(instance.collectAnimationInstancesForRootMotion())
                }
            }
        }
        // When no weighted state or transition yields instances, the entry state's graph is used
        // so root motion still has a source.
        if (collected.isNotEmpty()) return collected
        return stateGraphInstances[current.entryStateId]?.let { instance ->
            instance.collectAnimationInstancesForRootMotion()
        } ?: emptyList()
    }

    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        val current = machine ?: return super.computeChildWeight(targetPort, updateContext)
        if (!isActive) return 0f
        val effectiveWeight = updateContext.weight
        // A zero or negative incoming weight gives every child zero weight, whatever the state
        // weights are.
        if (effectiveWeight <= 0f) return 0f
        val stateId = stateIdByPortName[targetPort] ?: return super.computeChildWeight(targetPort, updateContext)
        val localWeight = stateWeights[stateId] ?: 0f
        // Weights at or below EPSILON become exactly 0 so near-silent states are not evaluated.
        return if (localWeight <= EPSILON) 0f else localWeight
    }

    override fun shouldResetChildOnActivation(targetPort: String, updateContext: UpdateContext): Boolean {
        val current = machine ?: return false
        if (!isActive) return false
        val stateId = stateIdByPortName[targetPort] ?: return false
        val state = current.states.find { it.id == stateId } ?: return false
        // A state with a sub-state machine is handled like a conduit and is never reset on entry.
        val isConduit = state.isConduit || state.subStateMachineId != null
        return !isConduit && state.alwaysResetOnEntry
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Warmup preload skips trigger handling and evaluation, so it never changes state and only
        // replays the last stable pose with zero root motion.
        if (updateContext.warmupPreload) {
            return warmupPreloadOutput()
        }
        // Cleared before handling so a trigger from an earlier frame is never attached to this
        // frame's output.
        pendingActionTriggerOutput = null
        handleActionTrigger(context)
        val trigger = pendingActionTriggerOutput
        val output = onEvaluate(context)
        return attachTrigger(output, trigger)
    }

    private fun warmupPreloadOutput(): NodeOutput {
        val previous = lastStableOutput
        val data = stateMachineLifecycleData(previous)
        return (previous?.pose ?: PoseData.empty())
            .let { NodeOutput.fromPose(it, RootMotionData.ZERO, headLookControl = previous?.headLookControl) }
            .copy(anyValue = data.toMap())
    }

    private fun attachTrigger(output: NodeOutput, trigger: ActiveAnimationTriggerData?): NodeOutput {
        if (trigger == null) return output
        // Non-string map keys are converted with toString, and a non-map anyValue is dropped and
        // replaced by a fresh map holding only the trigger.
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
        val child = ActiveAnimationData.fromAny(output?.anyValue)
        val current = machine
        val hasState = currentStateId != null
        val transitioning = activeTransitions.isNotEmpty()
        val hasOutgoingTransitions = currentStateId?.let { stateId ->
            current?.transitions?.any { it.fromStateId == stateId } == true
        } ?: false
        val childActive = child?.active ?: false
        // A state with outgoing transitions or an active transition counts as active even when the
        // child reports inactive.
        val active = hasState && (childActive || (child == null && (weight > EPSILON || transitioning)) || transitioning || hasOutgoingTransitions)
        // Finished and canExit are reported only when no transition is running and none leaves the
        // current state, so the machine never signals completion while it can still move on.
        val finished = !transitioning && !hasOutgoingTransitions && (child?.finished ?: false)
        val canExit = !transitioning && !hasOutgoingTransitions && (child?.canExit ?: true)
        val exposedWeight = when {
            !active -> 0f
            // With outgoing transitions and an inactive child, a weight of 0.0001 or less is
            // exposed as 1 rather than 0, e.g. weight 0 gives 1.
            hasOutgoingTransitions && !childActive -> weight.coerceIn(0f, 1f).takeIf { it > EPSILON } ?: 1f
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
                !active -> "inactive"
                finished -> "exiting"
                // This branch overrides the child's phase, so an inactive child under a state with
                // exits still reads "playing".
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
        val trigger = ActiveAnimationTriggerData.fromAny(UpdateNodeSupport.readAny(getInputOrNull("trigger"))) ?: return
        if (!trigger.triggered) return
        val expectedName = (
            getStringParameter("trigger_name", "", context)
                .ifBlank { getStringParameter("triggerName", "", context) }.trim()
            )
        // A blank expected name or a blank incoming name matches any trigger; only two non-blank,
        // different names reject it.
        if (expectedName.isNotBlank() && trigger.name.isNotBlank() && expectedName != trigger.name) return
        val current = machine ?: return
        // Reset happens before the enter events, so the events fire for the entry state that is
        // now current.
        resetToEntryState()
        triggerEnterEvents(current.entryStateId)
        // Marks the machine as freshly activated for the rest of this frame's evaluation.
        activatedThisFrame = true
        pendingActionTriggerOutput = trigger
    }
}

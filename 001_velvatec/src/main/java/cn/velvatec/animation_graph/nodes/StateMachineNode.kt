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

class StateMachineNode : NodeInstance() {

    override val capabilities: Set<NodeCapability> = setOf(
        NodeCapability.UPDATE_STATEFUL,
    )

    private var machine: StateMachineDefinition? = null

    /**
     * Insertion order follows the parsed states list; every parsed state gets an entry starting at
     * 0.
     */
    private val stateWeights = linkedMapOf<String, Float>()

    private val stateIdByPortName = linkedMapOf<String, String>()

    private val missingInputWarningStates = mutableSetOf<String>()

    private val runtimeWarningKeys = mutableSetOf<String>()

    private val stateGraphsPreparedThisFrame = mutableSetOf<String>()

    private var currentStateId: String? = null

    private var stateElapsedTime: Float = 0f

    private var activatedThisFrame: Boolean = false

    private val activeTransitions = mutableListOf<ActiveTransitionEntry>()

    /**
     * Replaced on initialisation by the value from the parsed machine.
     */
    private var maxTransitionsPerFrame: Int = 3

    private var transitionSequence: Long = 0L

    private var lastStairHoldTransitionLogKey: String? = null

    private val statesPendingZeroWeightUpdate = linkedSetOf<String>()

    private var pendingTransitionRequest: PendingTransitionRequest? = null

    private val perBoneBlendData = mutableMapOf<String, PerBoneStateBlendData>()

    private val customPoseGraphInstances = mutableMapOf<String, ParallelGraphInstance>()

    private val customPoseGraphParameters = mutableMapOf<String, MutableMap<String, Any?>>()

    private val stateGraphInstances = mutableMapOf<String, ParallelGraphInstance>()

    internal override fun nestedGraphInstances(): Collection<ParallelGraphInstance> =
        buildList {
            addAll(stateGraphInstances.values)
            addAll(customPoseGraphInstances.values)
        }

    private val stateDefinitionsById = mutableMapOf<String, StateDefinition>()

    private val stateGraphOutputCache = mutableMapOf<String, NodeOutput>()

    private val stateGraphWarmupProgress = mutableMapOf<String, Pair<Int, Int>>()

    private var lastStableOutput: NodeOutput? = null

    private var stateEntryBlendSnapshot: StateEntryBlendSnapshot? = null

    private var lastStateEntryBlendTraceSignature: String = ""

    private var externallyReleased: Boolean = false

    private var pendingActionTriggerOutput: ActiveAnimationTriggerData? = null

    private fun getScopedPlayRateParamName(): String {
        // Falls back to a fixed id when no machine is parsed, so the parameter name is still well
        // formed.
        val machineId = machine?.id ?: "__unknown_machine__"
        // Scoped by machine id so machines on one graph do not share a play rate parameter.
        return "stateMachine.playRate.$machineId"
    }

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        val dynamic = definition.defaultParams["machine"] as Dynamic<*>?
        if (dynamic == null) {
            logger.error("StateMachineNode ${definition.id}: 缺少 machine 参数")
            machine = null
            return
        }

        try {
            val parsed = StateMachineDefinitionParser.fromDynamic(dynamic)
            // Rejects a machine whose entry state id is missing from its states, since entering
            // that state on reset would have no definition to use; machine stays null.
            if (parsed.states.none { it.id == parsed.entryStateId }) {
                logger.error("StateMachineNode ${definition.id}: entry_state_id '${parsed.entryStateId}' 不在 states 列表中")
                machine = null
                return
            }

            machine = parsed
            maxTransitionsPerFrame = parsed.maxTransitionsPerFrame
            // Clears per-machine state so that initialising again does not keep states, graphs,
            // cached outputs or warnings from an earlier machine.
            stateWeights.clear()
            stateIdByPortName.clear()
            stateDefinitionsById.clear()
            runtimeWarningKeys.clear()
            stateGraphInstances.clear()
            stateGraphOutputCache.clear()
            stateGraphWarmupProgress.clear()
            for (state in parsed.states) {
                stateDefinitionsById[state.id] = state
                stateWeights[state.id] = 0f
                // Conduits and sub-machine states get neither a pose port nor a state graph
                if (state.isConduit || state.subStateMachineId != null) continue
                // A state is looked up by its pose port only when it has no pose graph; a state
                // with a pose graph takes its pose from its own graph instance instead.
                if (state.posePortName.isNotBlank() && state.poseGraphId == null) {
                    stateIdByPortName[state.posePortName] = state.id
                }
                if (state.poseGraphId != null) {
                    // When the graph instance cannot be created, the state is left out of
                    // stateGraphInstances rather than failing initialisation.
                    createStateGraphInstance(state, context)?.let { instance ->
                        stateGraphInstances[state.id] = instance
                    }
                }
            }
            // Runs after every map is rebuilt so the entry state starts from the freshly parsed
            // definitions and zeroed weights.
            resetToEntryState()
            logger.debug("StateMachineNode ${definition.id} 初始化成功: machineId=${parsed.id}")
        } catch (e: Exception) {
            logger.error("StateMachineNode ${definition.id}: 解析 StateMachineDefinition 失败", e)
            machine = null
        }
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(StateMachineNode::class.java)
    }

    private data class PendingTransitionRequest(
        val transition: TransitionDefinition,
        val fromStateId: String,
    )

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
}

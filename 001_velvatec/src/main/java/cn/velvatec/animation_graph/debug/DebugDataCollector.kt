package cn.velvatec.animation_graph.debug

import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.debug.buffer.DebugDataBuffer
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.nodes.StateMachineNode
import net.minecraft.world.entity.Entity

/**
 * What the collector records: every [samplingRate]-th frame, with node output poses when
 * [collectNodeOutputs], per-bone state weights when [collectPerBoneWeights]; frames are published
 * with [DebugEventBus.publishAsync] when [asyncDispatch].
 */
data class DebugCollectorConfig(
    val samplingRate: Int = 1,
    val collectNodeOutputs: Boolean = false,
    val collectPerBoneWeights: Boolean = false,
    val asyncDispatch: Boolean = false,
)

/**
 * Turns one graph instance's hook callbacks into [FrameDebugData]: each update starts a frame, the
 * end of the evaluate pass completes it, adds it to [frameBuffer] and publishes a
 * [FrameCompleteEvent] on [eventBus].
 */
class DebugDataCollector(
    private val eventBus: DebugEventBus,
    private val config: DebugCollectorConfig,
    private val frameBuffer: DebugDataBuffer? = null,
) {
    private var frameCounter = 0L
    private var sampling = false
    private var updatePhase: UpdatePhaseData? = null
    private var entityId = -1
    private val changedParameters = LinkedHashSet<String>()

    /**
     * Every callback that touches the frame state is synchronized on this collector, so the fields
     * of one frame stay consistent across threads.
     */
    @Synchronized
    fun onUpdateStart(instance: ParallelGraphInstance, context: UpdateContext) {
        // The counter moves first, so frame n is sampled when (n - 1) % rate == 0. With rate 3,
        // frames 1, 4 and 7 are sampled; a rate of 0 or less samples every frame.
        frameCounter++
        sampling = (frameCounter - 1) % config.samplingRate.coerceAtLeast(1) == 0L
        updatePhase = null
        // Only parameter changes from this update start to the evaluate end are reported for the
        // frame.
        changedParameters.clear()
    }

    @Synchronized
    fun onUpdateEnd(instance: ParallelGraphInstance, activeNodes: List<NodeInstance>, nodeWeights: Map<String, Float>, duration: Long) {
        if (!sampling) return
        val states = activeNodes.associate { node ->
            node.id to NodeStateData(
                nodeId = node.id,
                nodeType = node.definition.type.name,
                stateMachineSnapshot = (node as? StateMachineNode)?.buildDebugSnapshot(config.collectPerBoneWeights),
                weight = node.weight,
            )
        }
        // The weights are copied so later changes by the graph do not alter the recorded frame.
        updatePhase = UpdatePhaseData(activeNodes.map { it.id }, nodeWeights.toMap(), states, duration)
    }

    @Synchronized
    fun onEvaluateStart(instance: ParallelGraphInstance, context: GraphContext) {
        // -1 when the animatable is not an Entity, matching FrameDebugData's convention.
        entityId = (context.animatable.animatable as? Entity)?.id ?: -1
    }

    @Synchronized
    fun onEvaluateEnd(instance: ParallelGraphInstance, finalPose: PoseData, rootMotion: RootMotionData?, duration: Long) {
        if (!sampling) return
        // An evaluate pass with no recorded update pass gets an empty update phase of zero
        // duration.
        val update = updatePhase ?: UpdatePhaseData(emptyList(), emptyMap(), emptyMap(), 0L)
        // A node counts as evaluated when it holds a cached output at the end of the evaluate
        // pass.
        val evaluated = instance.nodes.values.filter { it.cachedOutput != null }
        val outputs = if (config.collectNodeOutputs) {
            evaluated.associate { node -> node.id to NodeOutputSnapshot(node.cachedOutput?.pose?.let(PoseDataSnapshot::from)) }
        } else {
            emptyMap()
        }
        val evaluate = EvaluatePhaseData(
            evaluated.map { it.id },
            outputs,
            PoseDataSnapshot.from(finalPose),
            rootMotion,
            duration,
            instance.definition.parallelism,
        )
        // The frame id is the counter, so ids of sampled frames step by the sampling rate.
        val frame = FrameDebugData(
            frameCounter,
            System.currentTimeMillis(),
            instance.definition.id.toString(),
            entityId,
            GraphContextSnapshot(
                instance.parameterStorage.mapValues { (_, value) -> value.toString() },
                changedParameters.toList(),
            ),
            update,
            evaluate,
            PerformanceData(update.duration, duration, update.duration + duration, update.activeNodes.size, evaluate.evaluatedNodes.size),
        )
        updatePhase = null
        // The frame is buffered before it is published, so a listener reacting to the event can
        // already find it in the buffer.
        frameBuffer?.add(frame)
        val event = FrameCompleteEvent(frame)
        if (config.asyncDispatch) eventBus.publishAsync(event) else eventBus.publish(event)
    }

    /**
     * Not synchronized, because it touches no state.
     */
    fun onStateMachineTransition(instance: ParallelGraphInstance, stateMachineNodeId: String, fromStateId: String, toStateId: String, logicType: String) {
        // The transition shows in the state machine's snapshot taken at the end of the update pass.
    }

    @Synchronized
    fun onParameterChanged(instance: ParallelGraphInstance, parameterName: String, oldValue: Any?, newValue: Any?) {
        // The set keeps first-change order and lists a parameter changed twice only once; the old
        // and new values are not kept.
        changedParameters.add(parameterName)
    }
}

package cn.velvatec.animation_graph.instance

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation_graph.GraphParallelismMode
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.debug.DebugHook
import cn.velvatec.animation_graph.definition.ConnectionDefinition
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.NodeMemoryStore
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.execution.scheduler.GraphTaskExecutor
import cn.velvatec.animation_graph.integration.ConstraintSource
import cn.velvatec.animation_graph.registry.NodeRegistry
import cn.velvatec.gas.effect.GasEffectInstance
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A running instance of one graph definition: its nodes, their state and the graph parameters.
 *
 * Each frame the controller runs [update] (weights flow from the output node down the connections,
 * nodes activate and deactivate, stateful nodes advance), then [executeUpdatePass] (nodes with update
 * capabilities run their update step and emit commands), then [evaluate] (the nodes feeding the
 * output are evaluated layer by layer, sources first, and the output node's output is the result).
 * A node's output is cached from its first evaluation in a frame until the next [update].
 */
class ParallelGraphInstance(
    val definition: ParallelGraphDefinition,
    context: GraphContext,
    private val taskExecutor: GraphTaskExecutor,
    sharedParameterStorage: MutableMap<String, Any>? = null,
    initialParameters: Map<String, Any> = emptyMap(),
) {
    private val logger = LoggerFactory.getLogger(ParallelGraphInstance::class.java)

    /** Graph parameters; state graphs share their parent's map. */
    val parameterStorage: MutableMap<String, Any> = sharedParameterStorage ?: ConcurrentHashMap()

    /**
     * Renamed so the generated setter does not clash with setDebugHook.
     */
    @Volatile
    @set:JvmName("assignDebugHook")
    var debugHook: DebugHook? = null

    /** Nodes by id, in definition order. */
    val nodes: Map<String, NodeInstance>

    /**
     * Connections keyed by target node id. Connections naming a node that does not exist are
     * dropped, so the lookups below always find both ends.
     */
    private val incoming: Map<String, List<ConnectionDefinition>>

    /** Nodes feeding the output, grouped so that each layer only depends on earlier layers. */
    private val evaluateLayers: List<List<NodeInstance>>

    /** Every node, layered the same way, for the update pass. */
    private val updateLayers: List<List<NodeInstance>>

    /**
     * Written by nodes during update and the update pass; staged writes are committed once a pass
     * has finished.
     */
    private val memoryStore = NodeMemoryStore()

    /**
     * Serializes reset and destroy, and any caller using withLifecycleLock.
     */
    private val lifecycleLock = ReentrantLock()

    @Volatile
    private var lastUpdateNanos: Long = 0L

    /** The animation curve values of the context of the last evaluation. */
    @Volatile
    var lastEvaluatedCurves: Map<String, Float> = emptyMap()
        private set

    /** Nanoseconds the last evaluation took. */
    @Volatile
    var lastEvaluateTime: Long = 0L
        private set

    /**
     * Output of the last pose pass that did not throw; it is returned when a later pass fails and
     * cleared by reset.
     */
    @Volatile
    private var lastGoodOutput: NodeOutput? = null

    /**
     * Set by updateStateGraphsOutput and cleared by every update.
     */
    @Volatile
    private var preparedEvaluatePlan: Boolean = false

    /**
     * Counts failed pose passes in a row; a success or reset sets it back to 0.
     */
    private var consecutiveFailures: Int = 0

    /** Where the instance comes from: the id of its graph definition. */
    val sourceId: String
        get() = definition.id.toString()

    /** The gameplay effect whose runtime this graph currently plays, or null. */
    @Volatile
    var runtimeOwnerGasEffect: GasEffectInstance? = null
        private set

    fun updateRuntimeOwnerGasEffect(effect: GasEffectInstance?) {
        runtimeOwnerGasEffect = effect
    }

    /** The constraint sources whose runtime constraints are to be cleared. */
    private val clearedConstraintSources: MutableSet<ConstraintSource> = ConcurrentHashMap.newKeySet()

    /** Marks the runtime constraints of [source] as cleared ([clear]) or in force again. */
    fun setRuntimeConstraintSourceClear(source: ConstraintSource, clear: Boolean) {
        if (clear) clearedConstraintSources += source else clearedConstraintSources -= source
    }

    /** The context of the last evaluation that ran with an IK environment, or null before one. */
    @Volatile
    private var lastIkContext: GraphContext? = null

    /** The IK side of the graph: the context its IK nodes last evaluated in. */
    val ikEvaluator: IkEvaluator = IkEvaluator()

    /**
     * Inner class so it reads this instance's lastIkContext.
     */
    inner class IkEvaluator {
        fun getContext(): GraphContext? = lastIkContext
    }

    /**
     * Makes destroy run once; read and written under the lifecycle lock.
     */
    private var destroyed = false

    /**
     * Parameters are stored before onInitialize, so nodes reading graph parameters there see the
     * initial values.
     */
    init {
        parameterStorage.putAll(initialParameters)
        val created = LinkedHashMap<String, NodeInstance>()
        for (nodeDefinition in definition.nodes) {
            // One unknown implementation fails the whole construction.
            val node = NodeRegistry.create(nodeDefinition.implId)
                ?: throw IllegalArgumentException(
                    "Graph ${definition.id}: node ${nodeDefinition.id} has unknown implementation '${nodeDefinition.implId}'"
                )
            node.id = nodeDefinition.id
            node.definition = nodeDefinition
            node.graphInstance = this
            created[nodeDefinition.id] = node
        }
        // Insertion order is definition order, which layer keeps within each layer.
        nodes = created
        incoming = definition.connections
            .filter { it.sourceNode in created && it.targetNode in created }
            .groupBy { it.targetNode }
        // Every node takes part in the update pass. Only nodes reachable upstream from the output
        // node are evaluated in pose passes.
        updateLayers = layer(created.keys)
        evaluateLayers = layer(upstreamOf(definition.outputPort.nodeId))
        // Runs after all nodes and layers exist, so a node can reach the others through
        // graphInstance.
        for (node in created.values) {
            node.onInitialize(context)
        }
    }

    // ========== Parameters ==========

    fun getParameter(name: String): Any? = parameterStorage[name]

    /** Sets a graph parameter; a null value removes it. The debug hook sees every change. */
    fun setParameter(name: String, value: Any?) {
        // The previous value is captured so the hook gets old and new. Removing a missing name
        // gives null, null and fires no event.
        val old = if (value == null) parameterStorage.remove(name) else parameterStorage.put(name, value)
        if (old != value) {
            debugHook?.onParameterChanged(this, name, old, value)
        }
    }

    /** A parameter write coming from a graph command. */
    fun writeParameter(name: String, value: Any?) = setParameter(name, value)

    fun getTaskExecutorRef(): GraphTaskExecutor = taskExecutor

    // ========== Update ==========

    /** Spreads the weights from the output node down the connections and advances the active nodes. */
    fun update(context: UpdateContext) {
        val startNanos = System.nanoTime()
        debugHook?.onUpdateStart(this, context)
        // A new frame: outputs cached by the last pose passes are stale.
        clearEvaluateCache()
        // Nodes in this pass use this graph's memory store.
        val passContext = context.copy(memoryStore = memoryStore)
        val weights = propagateWeights(passContext)
        val activeNodes = ArrayList<NodeInstance>()
        // Same output-to-source order as propagateWeights, so every weight is already known here.
        for (layer in updateLayers.asReversed()) {
            for (node in layer) {
                val weight = weights[node.id] ?: 0.0f
                node.weight = weight
                // A force counts only for a node without weight; its context carries forceUpdate
                // while weight stays 0.
                val forced = weight <= WEIGHT_EPSILON && forcedNodes.contains(node.id)
                val nodeContext = passContext.copy(weight = weight, forceUpdate = passContext.forceUpdate || forced)
                // Weights at or below WEIGHT_EPSILON (0.0001) count as zero.
                if (weight > WEIGHT_EPSILON || forced) {
                    if (!node.isActive) {
                        node.isActive = true
                        node.onActivate()
                    }
                    node.onUpdate(nodeContext)
                    activeNodes += node
                } else {
                    if (node.isActive) {
                        node.isActive = false
                        node.onDeactivate()
                    }
                    node.onPostUpdateInactive(nodeContext)
                }
            }
        }
        // Committed once, after every node has run its update.
        memoryStore.commitStaged()
        // A new frame invalidates any plan prepared by updateStateGraphsOutput.
        preparedEvaluatePlan = false
        lastUpdateNanos = System.nanoTime() - startNanos
        debugHook?.onUpdateEnd(this, activeNodes, weights, lastUpdateNanos)
    }

    /** Ids of the nodes a parent forced to update in the last weight pass although they have no weight. */
    private val forcedNodes: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private fun propagateWeights(context: UpdateContext): Map<String, Float> {
        val weights = HashMap<String, Float>()
        // Rebuilt on every pass; forces from earlier frames do not carry over.
        forcedNodes.clear()
        // Clamped input weight, so 1.3 becomes 1.0.
        weights[definition.outputPort.nodeId] = context.weight.coerceIn(0.0f, 1.0f)
        // Layers run from the output towards the sources, so a node's weight is final before it
        // hands weight to the nodes connected to its inputs.
        for (layer in updateLayers.asReversed()) {
            for (node in layer) {
                val weight = weights[node.id] ?: 0.0f
                val nodeContext = context.copy(weight = weight)
                for (connection in incoming[node.id].orEmpty()) {
                    // A parent without weight gives its children 0 and is not asked for
                    // computeChildWeight.
                    val childWeight = if (weight > WEIGHT_EPSILON) {
                        node.computeChildWeight(connection.targetPort, nodeContext).coerceIn(0.0f, 1.0f)
                    } else {
                        0.0f
                    }
                    // Maximum, not sum: a node fed by parents giving 0.3 and 0.8 gets 0.8.
                    weights[connection.sourceNode] = maxOf(weights[connection.sourceNode] ?: 0.0f, childWeight)
                    // Asked even when the parent has no weight, so a silent parent can still force
                    // a child.
                    if (node.shouldForceUpdateChild(connection.targetPort, nodeContext)) {
                        forcedNodes += connection.sourceNode
                    }
                    val child = nodes.getValue(connection.sourceNode)
                    // Checked before update flips isActive, so the cache is cleared only for a
                    // child about to become active.
                    if (childWeight > WEIGHT_EPSILON && !child.isActive &&
                        node.shouldResetChildOnActivation(connection.targetPort, nodeContext)
                    ) {
                        child.cachedOutput = null
                    }
                }
            }
        }
        return weights
    }

    /**
     * Runs the update step of the nodes that have one (stateful, world query and command nodes),
     * sources first, feeding each the update outputs of the nodes connected to it.
     */
    fun executeUpdatePass(context: UpdateContext) {
        // An unlimited budget never yields, so the whole pass runs in one slice. The check fails
        // if it does not complete.
        val result = executeUpdatePassWarmupSlice(context, 0, 0, Long.MAX_VALUE)
        check(result.complete) { "update pass of ${definition.id} did not complete" }
    }

    /**
     * Runs the update pass from the cursor ([layerIndex], [nodeIndex]) until it completes or
     * [budgetNanos] are spent; the result holds the cursor to resume from.
     */
    fun executeUpdatePassWarmupSlice(
        context: UpdateContext,
        layerIndex: Int,
        nodeIndex: Int,
        budgetNanos: Long,
    ): GraphUpdatePassWarmupSliceResult {
        val passContext = context.copy(memoryStore = memoryStore)
        // The cursor (0, 0) starts a pass: the previous outputs are cleared and pre-update
        // commands run. Resumed slices skip this.
        if (layerIndex == 0 && nodeIndex == 0) {
            updatePassOutputs.clear()
            for (node in nodes.values) {
                if (node is PreUpdateCommandNode) {
                    node.onPreUpdateCommand(passContext.graphContext, passContext)
                }
            }
        }
        val startNanos = System.nanoTime()
        var processed = 0
        var layer = layerIndex
        var index = nodeIndex
        while (layer < updateLayers.size) {
            val nodesOfLayer = updateLayers[layer]
            while (index < nodesOfLayer.size) {
                // At least one node runs per slice, so even a zero budget makes progress.
                if (processed > 0 && budgetNanos != Long.MAX_VALUE && System.nanoTime() - startNanos >= budgetNanos) {
                    return GraphUpdatePassWarmupSliceResult(false, layer, index, processed)
                }
                val node = nodesOfLayer[index]
                feedInputs(node, updatePassOutputs)
                // A node with any non-pure capability uses onUpdateEvaluate with the weight from
                // the last update.
                val output = if (node.capabilities.any { it != NodeCapability.PURE_EVALUATE }) {
                    node.onUpdateEvaluate(passContext.graphContext, passContext.copy(weight = node.weight))
                } else {
                    node.onEvaluate(passContext.graphContext)
                }
                updatePassOutputs[node.id] = output
                processed++
                index++
            }
            layer++
            index = 0
        }
        // Commits only when the pass completes, not at the end of an interrupted slice.
        memoryStore.commitStaged()
        // A completed cursor points past the last layer.
        return GraphUpdatePassWarmupSliceResult(true, layer, 0, processed)
    }

    private val updatePassOutputs = ConcurrentHashMap<String, NodeOutput>()

    /** Runs a complete update as a warmup, before the graph is shown. */
    fun warmup(context: UpdateContext): GraphUpdateWarmupSliceResult {
        // Runs update only, not the update pass.
        update(context)
        return GraphUpdateWarmupSliceResult(true, nodes.size)
    }

    fun getLastUpdateTime(): Long = lastUpdateNanos

    // ========== Evaluate ==========

    /** The pose of the output node. */
    suspend fun evaluate(context: GraphContext): PoseData =
        evaluateOutputWithRootMotion(context).pose ?: PoseData.empty()

    /**
     * The output node's output. With [requireRootMotionAuthorization], root motion that no node
     * authorized is dropped.
     */
    suspend fun evaluateOutputWithRootMotion(
        context: GraphContext,
        requireRootMotionAuthorization: Boolean = true,
    ): NodeOutput {
        val startNanos = System.nanoTime()
        debugHook?.onEvaluateStart(this, context)
        val output = evaluateGuarded(context)
        // Drops unauthorized root motion but keeps the pose.
        val result = if (requireRootMotionAuthorization && !output.rootMotionAuthorized) {
            output.copy(rootMotion = null)
        } else {
            output
        }
        lastEvaluateTime = System.nanoTime() - startNanos
        debugHook?.onEvaluateEnd(this, result.pose ?: PoseData.empty(), result.rootMotion, lastEvaluateTime)
        return result
    }

    /**
     * An evaluation whose root motion authorization is applied later, by
     * [applyDeferredRootMotionAuthorization]: [output] already carries the authorized root motion,
     * [rawOutput] is the output as produced.
     */
    class DeferredRootMotionEvaluation internal constructor(
        val output: NodeOutput,
        val rawOutput: NodeOutput,
        internal val startNanos: Long,
    )

    /** Evaluates like [evaluateOutputWithRootMotion], leaving the end of the evaluation to the commit. */
    suspend fun evaluateOutputWithDeferredRootMotionAuthorization(context: GraphContext): DeferredRootMotionEvaluation {
        val startNanos = System.nanoTime()
        debugHook?.onEvaluateStart(this, context)
        val raw = evaluateGuarded(context)
        /**
         * raw keeps the root motion as produced for callers that need it.
         */
        val output = if (raw.rootMotionAuthorized) raw else raw.copy(rootMotion = null)
        return DeferredRootMotionEvaluation(output, raw, startNanos)
    }

    /** Ends an evaluation begun by [evaluateOutputWithDeferredRootMotionAuthorization]. */
    fun applyDeferredRootMotionAuthorization(context: GraphContext, evaluation: DeferredRootMotionEvaluation) {
        // Measured from the start of the deferred evaluation, so the time until this call is
        // included.
        lastEvaluateTime = System.nanoTime() - evaluation.startNanos
        val output = evaluation.output
        debugHook?.onEvaluateEnd(this, output.pose ?: PoseData.empty(), output.rootMotion, lastEvaluateTime)
    }

    private suspend fun evaluateGuarded(context: GraphContext): NodeOutput =
        try {
            runEvaluatePass(context).also {
                consecutiveFailures = 0
                lastGoodOutput = it
            }
        } catch (e: Exception) {
            // After MAX_CONSECUTIVE_FAILURES (5) failures in a row, shouldFallbackToLegacy returns
            // true.
            consecutiveFailures++
            logger.warn("Graph {} evaluation failed ({} in a row)", definition.id, consecutiveFailures, e)
            // Falls back to the last good output, or an empty pose before any pass succeeded.
            lastGoodOutput ?: NodeOutput.fromPose(PoseData.empty())
        }

    /** The output of a state graph, with its root motion as produced (authorization is the machine's). */
    suspend fun updateStateGraphsOutput(context: GraphContext): NodeOutput {
        val output = evaluateOutputWithRootMotion(context, false)
        preparedEvaluatePlan = true
        return output
    }

    fun hasPreparedEvaluatePlan(): Boolean = preparedEvaluatePlan

    /** The last good pose, or an empty pose when there is none; never throws. */
    suspend fun fallbackPose(context: GraphContext): PoseData = lastGoodOutput?.pose ?: PoseData.empty()

    /** True after too many evaluations in a row have failed. */
    fun shouldFallbackToLegacy(): Boolean = consecutiveFailures >= MAX_CONSECUTIVE_FAILURES

    private suspend fun runEvaluatePass(context: GraphContext): NodeOutput {
        val outputs = HashMap<String, NodeOutput>()
        for (layer in evaluateLayers) {
            for (node in layer) {
                // The whole layer is fed before running it; its sources are all in earlier layers.
                feedInputs(node, outputs)
            }
            // Single-node layers, and every layer in FORCE_SERIAL mode, run serially.
            val results = if (definition.parallelism == GraphParallelismMode.FORCE_SERIAL || layer.size == 1) {
                taskExecutor.executeLayerSerial(layer, context)
            } else {
                taskExecutor.executeLayer(layer, context)
            }
            // Results are matched to nodes by index, so the executor must return them in layer
            // order.
            layer.forEachIndexed { index, node -> outputs[node.id] = results[index] }
        }
        val outputNode = outputs[definition.outputPort.nodeId]
            ?: throw IllegalStateException("Graph ${definition.id}: output node ${definition.outputPort.nodeId} gave no output")
        val result = selectPort(nodes.getValue(definition.outputPort.nodeId), outputNode, definition.outputPort.portName)
        // Recorded only after a pass succeeds.
        lastEvaluatedCurves = context.curves
        // Contexts without an IK environment leave the last IK context in place.
        if (context.ikEnv != null) lastIkContext = context
        return result
    }

    @JvmName("readLastEvaluatedCurves")
    fun getLastEvaluatedCurves(): Map<String, Float> = lastEvaluatedCurves

    /** Forgets every node's cached output, so the next pose pass evaluates all nodes again. */
    fun clearEvaluateCache() {
        nodes.values.forEach { it.cachedOutput = null }
    }

    /** Forgets the cached output of the nodes of [implIds] and of every node that depends on them. */
    fun clearEvaluateCacheForImplementationsAndDependents(implIds: Set<String>) {
        // Fixed-point closure over dependents. With A feeding B feeding C, clearing A also clears
        // B, then C.
        val cleared = HashSet<String>()
        nodes.values.filter { it.definition.implId in implIds }.forEach { cleared += it.id }
        var changed = cleared.isNotEmpty()
        // Repeats until a full sweep adds no node.
        while (changed) {
            changed = false
            for ((target, connections) in incoming) {
                if (target !in cleared && connections.any { it.sourceNode in cleared }) {
                    cleared += target
                    changed = true
                }
            }
        }
        cleared.forEach { nodes.getValue(it).cachedOutput = null }
    }

    private fun feedInputs(node: NodeInstance, outputs: Map<String, NodeOutput>) {
        // Cleared first, so a source with no output this pass leaves its port unset instead of
        // stale.
        node.clearInputs()
        for (connection in incoming[node.id].orEmpty()) {
            val source = nodes.getValue(connection.sourceNode)
            val output = outputs[connection.sourceNode] ?: continue
            node.setInput(connection.targetPort, selectPort(source, output, connection.sourcePort))
        }
    }

    /**
     * A node with several output ports gives a map keyed by port name; a connection from one of
     * those ports receives that entry alone.
     */
    private fun selectPort(source: NodeInstance, output: NodeOutput, portName: String): NodeOutput {
        // Single-port nodes, non-map outputs and unknown port names all pass the output through
        // whole.
        if (source.definition.outputPorts.size <= 1) return output
        val values = output.anyValue as? Map<*, *> ?: return output
        if (!values.containsKey(portName)) return output
        return when (val value = values[portName]) {
            is NodeOutput -> value
            is Float -> NodeOutput.fromFloat(value)
            is Double -> NodeOutput.fromFloat(value.toFloat())
            is Int -> NodeOutput.fromInt(value)
            is Boolean -> NodeOutput.fromBoolean(value)
            is Vec3 -> NodeOutput.fromVector3(value)
            is PoseData -> NodeOutput.fromPose(value)
            else -> NodeOutput.fromAny(value)
        }
    }

    // ========== Queries ==========

    /** The node wired directly to input [portName] of node [nodeId], or null when nothing is. */
    fun directInputSourceNode(nodeId: String, portName: String): NodeInstance? =
        incoming[nodeId].orEmpty().firstOrNull { it.targetPort == portName }?.let { nodes[it.sourceNode] }

    fun hasNodeCapability(capability: NodeCapability): Boolean =
        nodes.values.any { capability in it.capabilities }

    fun implementationIdsWithCapability(capability: NodeCapability): Set<String> =
        nodes.values.filter { capability in it.capabilities }.mapTo(LinkedHashSet()) { it.definition.implId }

    /** Every animation instance whose root motion a node of this graph (or a nested graph) produces. */
    fun collectAnimationInstancesForRootMotion(): List<AnimationPlaybackInstance> {
        val collected = ArrayList<AnimationPlaybackInstance>()
        for (node in nodes.values) {
            // Inactive nodes, and the graphs nested in them, are skipped.
            if (!node.isActive) continue
            collected.addAll(node.getAnimationInstancesForRootMotion())
            node.nestedGraphInstances().forEach { collected.addAll(it.collectAnimationInstancesForRootMotion()) }
        }
        return collected
    }

    /** The heaviest playing instance of those producing root motion for [rootBoneName]. */
    fun findPrimaryRootMotionAnimationInstance(rootBoneName: String): AnimationPlaybackInstance? =
        collectAnimationInstancesForRootMotion().maxByOrNull { it.currentWeight }

    /** The instance root motion modifiers (warp, scaling) should act on: the heaviest one. */
    fun findPrimaryAnimationInstanceForRootMotionModifiers(): AnimationPlaybackInstance? =
        collectAnimationInstancesForRootMotion().maxByOrNull { it.currentWeight }

    /** One line describing [node] for debug output. */
    fun debugAnimationNodeSummary(node: NodeInstance): String =
        "${node.id}(${node.definition.implId}) active=${node.isActive} weight=${"%.3f".format(node.weight)}"

    /**
     * The animations this graph's nodes (and nested graphs') play, at most [limit] rows joined by
     * "; ", active and heaviest first: `animationName=<name> active=<node active> w=<weight>`.
     */
    fun debugAnimationNodeSummary(limit: Int): String =
        animationNodeRows()
            .sortedWith(compareByDescending<Pair<NodeInstance, AnimationPlaybackInstance>> { it.first.isActive }.thenByDescending { it.second.currentWeight })
            .take(limit)
            .joinToString("; ") { (node, instance) ->
                "animationName=${instance.name} active=${node.isActive} w=${"%.3f".format(instance.currentWeight)}"
            }

    /**
     * Unlike collectAnimationInstancesForRootMotion, this includes inactive nodes.
     */
    private fun animationNodeRows(): List<Pair<NodeInstance, AnimationPlaybackInstance>> =
        nodes.values.flatMap { node ->
            node.getAnimationInstancesForRootMotion().map { node to it } + node.nestedGraphInstances().flatMap { it.animationNodeRows() }
        }

    /** The animation nodes, active and heaviest first. */
    fun debugAnimationNodesSummary(): String =
        nodes.values
            .sortedWith(
                NodesThenById(
                    NodesThenByHeaviestWeight(
                        RelevantNodesFirstComparator<NodeInstance>()
                    )
                )
            )
            .joinToString(", ", transform = DebugAnimationNodeSummaryFunction(this))

    // ========== Lifecycle ==========

    fun <T> withLifecycleLock(block: () -> T): T = lifecycleLock.withLock(block)

    fun setDebugHook(hook: DebugHook?) {
        debugHook = hook
    }

    /** Deactivates every node and forgets all node memory, keeping the parameters. */
    fun reset() = withLifecycleLock {
        // onDeactivate runs only for active nodes; nodes are not destroyed and parameters stay.
        for (node in nodes.values) {
            if (node.isActive) {
                node.isActive = false
                node.onDeactivate()
            }
            node.weight = 0.0f
            node.cachedOutput = null
        }
        memoryStore.clear()
        updatePassOutputs.clear()
        lastGoodOutput = null
        consecutiveFailures = 0
    }

    fun destroy() = withLifecycleLock {
        // A second call does nothing.
        if (destroyed) return@withLifecycleLock
        destroyed = true
        for (node in nodes.values) {
            // A node failing to destroy does not stop the rest.
            try {
                node.onDestroy()
            } catch (e: Exception) {
                logger.warn("Graph {}: node {} failed to destroy", definition.id, node.id, e)
            }
        }
        memoryStore.clear()
    }

    // ========== Structure ==========

    private fun upstreamOf(nodeId: String): Set<String> {
        val reached = LinkedHashSet<String>()
        val pending = ArrayDeque<String>()
        // An output id that is not a node gives an empty set, so pose passes have no layers and
        // fail.
        if (nodeId in nodes) pending += nodeId
        while (pending.isNotEmpty()) {
            val next = pending.removeFirst()
            if (!reached.add(next)) continue
            incoming[next].orEmpty().forEach { pending += it.sourceNode }
        }
        return reached
    }

    /** Kahn layering over the connections among [nodeIds]; a cycle is a definition error. */
    private fun layer(nodeIds: Set<String>): List<List<NodeInstance>> {
        // Keeps definition order. Connections from nodes outside nodeIds do not block a node.
        val remaining = nodes.keys.filter { it in nodeIds }.toMutableList()
        val placed = HashSet<String>()
        val layers = ArrayList<List<NodeInstance>>()
        while (remaining.isNotEmpty()) {
            val ready = remaining.filter { id ->
                incoming[id].orEmpty().all { it.sourceNode in placed || it.sourceNode !in nodeIds }
            }
            // If no remaining node is ready, the rest depend on each other: a cycle.
            require(ready.isNotEmpty()) { "Graph ${definition.id} has a cycle among nodes $remaining" }
            layers += ready.map { nodes.getValue(it) }
            placed += ready
            remaining.removeAll(ready.toSet())
        }
        return layers
    }

    private companion object {
        const val WEIGHT_EPSILON = 0.0001f
        const val MAX_CONSECUTIVE_FAILURES = 5
    }
}

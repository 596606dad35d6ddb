/*
 * Keeps one live instance of a registered graph as this node's state. Each update and each
 * evaluation first rebuilds a sub-context from the current "sub_graph_id" and bindings, then
 * reuses the instance while the id is unchanged, or destroys it and builds a new one. Updates are
 * forwarded to the instance, evaluation blocks until its pose and root motion are ready, and
 * onDestroy releases it.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.registry.GraphRegistry
import kotlinx.coroutines.runBlocking
import net.minecraft.resources.ResourceLocation
import org.slf4j.LoggerFactory

/**
 * Runs the registered graph "sub_graph_id" inside this node and outputs its result. The
 * sub-graph's parameters come from "param_bindings": a map from sub-graph parameter to either the
 * name of a parameter of this graph (its value is passed) or a literal value.
 */
class SubGraphNode : NodeInstance() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * Owned by this node: built in resolveInstance and destroyed when the id changes or in
     * onDestroy.
     */
    private var instance: ParallelGraphInstance? = null
    /**
     * The id the instance was built for, compared with the current definition id to decide reuse.
     */
    private var instanceGraphId: ResourceLocation? = null

    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        val graphContext = context.graphContext
        // A blank, unparsable or unregistered id skips the update and leaves any existing instance
        // untouched.
        val subContext = subContext(graphContext) ?: return
        resolveInstance(subContext)?.update(context.copy(graphContext = subContext))
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Without a sub-graph the node still yields a pose: an empty one with zero root motion.
        val subContext = subContext(context) ?: return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        val sub = resolveInstance(subContext) ?: return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        return try {
            runBlocking { sub.evaluateOutputWithRootMotion(subContext, false) }
        } catch (e: Exception) {
            // Any exception is logged with both ids, and the sub-graph's fallback pose is returned
            // with zero root motion.
            logger.warn("SubGraphNode {}: sub-graph {} failed to evaluate", id, instanceGraphId, e)
            NodeOutput.fromPose(runBlocking { sub.fallbackPose(subContext) }, RootMotionData.ZERO)
        }
    }

    override fun nestedGraphInstances(): Collection<ParallelGraphInstance> = listOfNotNull(instance)

    override fun onDestroy() {
        instance?.destroy()
        instance = null
        instanceGraphId = null
    }

    /**
     * A blank id, or one that ResourceLocation.parse rejects, gives null rather than throwing.
     */
    private fun subGraphId(context: GraphContext): ResourceLocation? =
        getStringParameter("sub_graph_id", "", context).trim().takeIf { it.isNotEmpty() }
            ?.let { runCatching { ResourceLocation.parse(it) }.getOrNull() }

    private fun subContext(context: GraphContext): GraphContext? {
        val definition = subGraphId(context)?.let(GraphRegistry::get) ?: return null
        // A non-map value is ignored. Null keys, blank names and null bindings are skipped, and a
        // name that repeats after trimming keeps the last value.
        val bindings = (getParameter("param_bindings", context) as? Map<*, *>).orEmpty()
        val mapping = LinkedHashMap<String, Any>()
        for ((key, binding) in bindings) {
            val name = key?.toString()?.trim().orEmpty()
            if (name.isEmpty() || binding == null) continue
            // A string is tried as a parameter name of this graph and stays a literal when that
            // lookup gives null. For example, "move_speed" passes that parameter's value if it
            // exists, else the text itself.
            val value = (binding as? String)?.let { context.getGraphParameter(it) } ?: binding
            mapping[name] = value
        }
        return context.createSubContext(definition, mapping)
    }

    /** The running instance of the current sub-graph; a changed id replaces it. */
    private fun resolveInstance(subContext: GraphContext): ParallelGraphInstance? {
        val definition = subContext.graphDefinition
        if (instance != null && instanceGraphId == definition.id) return instance
        instance?.destroy()
        instanceGraphId = definition.id
        // A new instance starts with fresh state, is built with the current sub-context and uses
        // the parent's task executor.
        instance = ParallelGraphInstance(
            definition = definition,
            context = subContext,
            taskExecutor = graphInstance.getTaskExecutorRef(),
        )
        return instance
    }

    private companion object {
        val logger = LoggerFactory.getLogger(SubGraphNode::class.java)
    }
}

package cn.velvatec.animation_graph.instance

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.NodeDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps
import net.minecraft.world.phys.Vec3
import java.util.concurrent.ConcurrentHashMap

/**
 * One node of a running graph. The graph instance creates it from its [definition], feeds the
 * outputs of the nodes connected to its input ports before each evaluation, and drives its
 * lifecycle: initialize, activate/deactivate as its weight rises from or falls to zero, update,
 * evaluate, destroy.
 */
abstract class NodeInstance {
    /**
     * Set by the graph instance right after creation; toString checks it because it may run
     * earlier.
     */
    lateinit var id: String

    lateinit var definition: NodeDefinition

    /** The graph instance this node belongs to. */
    lateinit var graphInstance: ParallelGraphInstance

    /** What the scheduler may do with this node; a pure node only evaluates. */
    open val capabilities: Set<NodeCapability> = setOf(NodeCapability.PURE_EVALUATE)

    /** Weight this node contributes with in the current pass (0..1). */
    @Volatile
    var weight: Float = 0.0f

    /**
     * Written only by the graph instance in update and reset; nodes read it.
     */
    @Volatile
    var isActive: Boolean = false

    /** Output of this node's first full evaluation in the current frame; cleared at each graph update. */
    @Volatile
    var cachedOutput: NodeOutput? = null

    /**
     * Holds only ports whose source gave an output this pass; feedInputs clears it and refills it
     * before each evaluation.
     */
    private val inputs = ConcurrentHashMap<String, NodeOutput>()

    /**
     * Last duration per stage name. An entry stays until that stage runs again.
     */
    private val evaluateStageNanos = ConcurrentHashMap<String, Long>()

    /**
     * JvmName avoids a JVM signature clash with the property getter generated for definition.
     */
    @JvmName("readDefinition")
    fun getDefinition(): NodeDefinition = definition

    /**
     * Renamed for the same reason as readDefinition: the weight property already has a getWeight
     * getter.
     */
    @JvmName("readWeight")
    fun getWeight(): Float = weight

    /** Output of the node connected to [portName], or null when nothing is connected or it gave none. */
    fun getInputOrNull(portName: String): NodeOutput? = inputs[portName]

    fun getInput(portName: String): NodeOutput =
        inputs[portName] ?: throw IllegalStateException("Node $id (${definition.implId}): input '$portName' is not connected")

    internal fun setInput(portName: String, output: NodeOutput?) {
        // A null output removes the port, so getInputOrNull returns null and getInput throws
        // instead of seeing a stale value.
        if (output == null) inputs.remove(portName) else inputs[portName] = output
    }

    internal fun clearInputs() {
        inputs.clear()
    }

    // ========== Parameters (the node definition's default_params) ==========

    /** The value of parameter [name] as a plain value (boolean, number, string, list, map), or null. */
    fun getParameter(name: String, context: GraphContext? = null): Any? {
        // Reads the definition's defaults only; a missing name gives null.
        val dynamic = definition.defaultParams[name] ?: return null
        return dynamicToValue(dynamic)
    }

    /**
     * Booleans map to 1 or 0, and strings are parsed after trimming, so " 2.5 " gives 2.5f. Lists,
     * maps and unparsable text give the default.
     */
    fun getFloatParameter(name: String, default: Float, context: GraphContext? = null): Float =
        when (val value = getParameter(name, context)) {
            is Number -> value.toFloat()
            is Boolean -> if (value) 1.0f else 0.0f
            is String -> value.trim().toFloatOrNull() ?: default
            else -> default
        }

    /**
     * Number.toInt truncates, so 2.9 gives 2. A string like "2.5" fails toIntOrNull and gives the
     * default.
     */
    fun getIntParameter(name: String, default: Int, context: GraphContext? = null): Int =
        when (val value = getParameter(name, context)) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull() ?: default
            else -> default
        }

    /**
     * Any non-zero number is true. Strings count only as "true" or "false" in any case; "yes"
     * gives the default.
     */
    fun getBoolParameter(name: String, default: Boolean, context: GraphContext? = null): Boolean =
        when (val value = getParameter(name, context)) {
            is Boolean -> value
            is Number -> value.toDouble() != 0.0
            is String -> value.trim().lowercase().toBooleanStrictOrNull() ?: default
            else -> default
        }

    fun getBooleanParameter(name: String, default: Boolean, context: GraphContext? = null): Boolean =
        getBoolParameter(name, default, context)

    fun getStringParameter(name: String, default: String, context: GraphContext? = null): String =
        when (val value = getParameter(name, context)) {
            // A missing parameter gives the default. Non-strings are stringified, so 3 gives "3"
            // and a list gives its toString.
            null -> default
            is String -> value
            else -> value.toString()
        }

    /** A vector given as a list [x, y, z] or a map with x, y and z. */
    fun getVec3Parameter(name: String, default: Vec3?, context: GraphContext? = null): Vec3? {
        // Entries past the third are ignored; map keys other than x, y and z are ignored.
        val value = getParameter(name, context) ?: return default
        val components = when (value) {
            is List<*> -> value.map { (it as? Number)?.toDouble() }
            is Map<*, *> -> listOf("x", "y", "z").map { (value[it] as? Number)?.toDouble() }
            else -> return default
        }
        // Never a partial vector: [1, 2] or [1, "a", 3] gives the default.
        if (components.size < 3 || components.any { it == null }) return default
        return Vec3(components[0]!!, components[1]!!, components[2]!!)
    }

    // ========== Lifecycle ==========

    open fun onInitialize(context: GraphContext) {}

    open fun onActivate() {}

    open fun onDeactivate() {}

    open fun onDestroy() {}

    /** Update step, run while the node has weight (or is forced). */
    open fun onUpdate(context: UpdateContext) {}

    /** Run instead of [onUpdate] in a pass where the node has no weight. */
    open fun onPostUpdateInactive(context: UpdateContext) {}

    /** The node's output in a pose pass. */
    abstract fun onEvaluate(context: GraphContext): NodeOutput

    /** The node's output in the update pass; by default the same as [onEvaluate]. */
    open fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput = onEvaluate(context)

    /** Weight the node connected to [targetPort] gets in this pass; by default this node's own weight. */
    open fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float = updateContext.weight

    /**
     * Defaults: no child is reset on activation and none is forced to update.
     */
    open fun shouldResetChildOnActivation(targetPort: String, updateContext: UpdateContext): Boolean = false

    open fun shouldForceUpdateChild(targetPort: String, updateContext: UpdateContext): Boolean = false

    /** Animation instances whose root motion this node produces. */
    open fun getAnimationInstancesForRootMotion(): Collection<AnimationPlaybackInstance> = emptyList()

    /** Graph instances this node runs inside itself (state graphs, sub-graphs). */
    open fun nestedGraphInstances(): Collection<ParallelGraphInstance> = emptyList()

    /** Cheap re-evaluation from the cached output; null keeps [cachedOutput] as it is. */
    open fun refreshCachedEvaluation(): NodeOutput? = null

    /** Full evaluation for the graph's pose pass. */
    fun evaluateForGraph(context: GraphContext): NodeOutput = onEvaluate(context)

    // ========== Debug ==========

    open fun getDebugCustomData(): Map<String, Any?> = emptyMap()

    /** State the debugger keeps when it freezes or rewinds the graph. */
    open fun saveDebugState(): Any? = null

    open fun restoreDebugState(state: Any?) {}

    /** Durations in nanoseconds of the named stages of the last evaluation. */
    fun getEvaluateStageNanos(): Map<String, Long> = evaluateStageNanos.toMap()

    protected fun beginEvaluateStageTiming(): Long = System.nanoTime()

    protected fun endEvaluateStageTiming(stage: String, startNanos: Long) {
        // Overwrites the previous duration of the same stage.
        evaluateStageNanos[stage] = System.nanoTime() - startNanos
    }

    /**
     * The finally block records the duration even when block throws.
     */
    protected inline fun <T> measureEvaluateStage(stage: String, block: () -> T): T {
        val startNanos = beginEvaluateStageTiming()
        try {
            return block()
        } finally {
            endEvaluateStageTiming(stage, startNanos)
        }
    }

    override fun toString(): String =
        "${javaClass.simpleName}(id=${if (::id.isInitialized) id else "?"})"

    companion object {
        /** A definition parameter as a plain value: JSON primitives, arrays as lists, objects as maps. */
        fun dynamicToValue(dynamic: Dynamic<*>): Any? = jsonToValue(dynamic.convert(JsonOps.INSTANCE).value)

        private fun jsonToValue(element: JsonElement?): Any? = when (element) {
            null -> null
            is JsonPrimitive -> when {
                element.isBoolean -> element.asBoolean
                element.isNumber -> element.asNumber.let { number ->
                    val asDouble = number.toDouble()
                    // A whole value without '.' becomes Int if it fits, otherwise Long; anything
                    // else becomes Float. So 3 gives Int 3, 3.0 gives Float 3.0, and 5000000000
                    // gives a Long.
                    if (asDouble % 1.0 == 0.0 && !element.asString.contains('.')) number.toLong().let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it } else asDouble.toFloat()
                }
                else -> element.asString
            }
            is JsonArray -> element.map { jsonToValue(it) }
            is JsonObject -> element.entrySet().associate { (key, value) -> key to jsonToValue(value) }
            else -> null
        }
    }
}

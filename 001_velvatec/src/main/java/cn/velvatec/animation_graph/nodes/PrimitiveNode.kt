package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.CandidateData
import cn.velvatec.animation_graph.data.CapsuleSnapshot
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PathData
import cn.velvatec.animation_graph.data.PathPointData
import cn.velvatec.animation_graph.data.SurfaceHitData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/**
 * Base of the small value nodes. Each `inputX(name, context, default)` reads the port [name] when
 * something is connected to it, else the node parameter of the same name, else the default.
 */
abstract class PrimitiveNode : NodeInstance() {

    /** The connected port's value, else the parameter's, else null. */
    @Suppress("UNCHECKED_CAST")
    protected fun <T> inputAny(name: String, context: GraphContext): T? {
        getInputOrNull(name)?.let { output -> UpdateNodeSupport.readAny(output)?.let { return it as T? } }
        return getParameter(name, context) as T?
    }

    protected fun inputString(name: String, context: GraphContext, default: String = ""): String =
        inputAny<Any?>(name, context)?.let { UpdateNodeSupport.coerceString(it, default) } ?: default

    protected fun inputFloat(name: String, context: GraphContext, default: Float = 0.0f): Float =
        inputAny<Any?>(name, context)?.let { UpdateNodeSupport.coerceFloat(it, default) } ?: default

    protected fun inputDouble(name: String, context: GraphContext, default: Double = 0.0): Double =
        inputAny<Any?>(name, context)?.let { UpdateNodeSupport.coerceDouble(it, default) } ?: default

    protected fun inputInt(name: String, context: GraphContext, default: Int = 0): Int =
        inputAny<Any?>(name, context)?.let { UpdateNodeSupport.coerceInt(it, default) } ?: default

    protected fun inputBool(name: String, context: GraphContext, default: Boolean = false): Boolean =
        inputAny<Any?>(name, context)?.let { UpdateNodeSupport.coerceBoolean(it, default) } ?: default

    protected fun inputVec3(name: String, context: GraphContext, default: Vec3 = Vec3.ZERO): Vec3 =
        inputAny<Any?>(name, context)?.let { UpdateNodeSupport.coerceVec3(it, default) } ?: default

    protected fun inputVec3OrNull(name: String, context: GraphContext): Vec3? =
        inputAny<Any?>(name, context)?.let { UpdateNodeSupport.coerceVec3OrNull(it) }

    /** A quaternion given as a Quaternionf or as [x, y, z, w]; identity otherwise. */
    protected fun inputQuat(name: String, context: GraphContext): Quaternionf =
        when (val value = inputAny<Any?>(name, context)) {
            is Quaternionf -> Quaternionf(value)
            is List<*> -> value.mapNotNull { (it as? Number)?.toFloat() }
                .takeIf { it.size >= 4 }
                ?.let { Quaternionf(it[0], it[1], it[2], it[3]) }
                ?: Quaternionf()
            else -> Quaternionf()
        }

    protected fun inputMap(name: String, context: GraphContext): Map<String, Any?> =
        coerceMap(inputAny<Any?>(name, context))

    protected fun inputAnyList(name: String, context: GraphContext): List<Any?> =
        when (val value = inputAny<Any?>(name, context)) {
            null -> emptyList()
            is List<*> -> value.toList()
            is Array<*> -> value.toList()
            else -> listOf(value)
        }

    protected fun inputPath(name: String, context: GraphContext): PathData =
        coercePathData(inputAny<Any?>(name, context))

    protected fun inputCandidate(name: String, context: GraphContext): CandidateData? =
        coerceCandidate(inputAny<Any?>(name, context))

    protected fun inputCapsule(name: String, context: GraphContext): CapsuleSnapshot? =
        inputAny<Any?>(name, context) as? CapsuleSnapshot

    protected fun inputSurface(name: String, context: GraphContext): SurfaceHitData? =
        inputAny<Any?>(name, context) as? SurfaceHitData

    /** The "enabled" port or parameter; true when absent. */
    protected fun inputEnabled(context: GraphContext): Boolean = inputBool("enabled", context, true)

    /** The "clear" port or parameter: a request to clear what this node commands. */
    protected fun inputClear(context: GraphContext): Boolean = inputBool("clear", context, false)

    /** The "clear_on_disable" port or parameter: disabling the node also clears its command. */
    protected fun inputClearOnDisable(context: GraphContext): Boolean = inputBool("clear_on_disable", context, false)

    /** The "source" tag commands are marked with; the node id when blank. */
    protected fun inputSource(context: GraphContext): String = inputString("source", context).ifBlank { id }

    protected fun normalizedScope(scope: String): String = scope.trim().lowercase().ifBlank { "default" }
}

/** A map with string keys read from a map value; empty for anything else. */
internal fun coerceMap(value: Any?): Map<String, Any?> =
    (value as? Map<*, *>)?.entries?.associate { "${it.key}" to it.value } ?: emptyMap()

internal fun coerceCandidate(value: Any?): CandidateData? = value as? CandidateData

internal fun coercePathPointData(value: Any?): PathPointData? = when (value) {
    is PathPointData -> value
    else -> UpdateNodeSupport.coerceVec3OrNull(value)?.let { PathPointData(pointWorld = it) }
}

internal fun coercePathData(value: Any?): PathData = when (value) {
    is PathData -> value
    is List<*> -> PathData(points = value.mapNotNull(::coercePathPointData))
    else -> PathData()
}

internal fun coerceVec3OrNull(value: Any?): Vec3? = UpdateNodeSupport.coerceVec3OrNull(value)

internal fun nonNegativeFloat(value: Float, default: Float = 0.0f): Float =
    if (value.isFinite()) value.coerceAtLeast(0.0f) else default

internal fun Float.nonNegativeFloat(): Float = nonNegativeFloat(this)

internal fun nonNegativeDouble(value: Double, default: Double = 0.0): Double =
    if (value.isFinite()) value.coerceAtLeast(0.0) else default

internal fun unitFloat(value: Float, default: Float = 0.0f): Float =
    if (value.isFinite()) value.coerceIn(0.0f, 1.0f) else default

internal fun Float.unitFloat(): Float = unitFloat(this)

internal fun finiteOr(default: Float, value: Float): Float = if (value.isFinite()) value else default

internal fun finiteOr(default: Double, value: Double): Double = if (value.isFinite()) value else default

internal fun finiteVec3Or(default: Vec3, value: Vec3): Vec3 =
    if (value.x.isFinite() && value.y.isFinite() && value.z.isFinite()) value else default

/** The unit vector of [vector], or [fallback] when it is too short to have a direction. */
internal fun normalizeSafe(vector: Vec3, fallback: Vec3 = Vec3.ZERO): Vec3 =
    if (vector.lengthSqr() > 1.0e-12) vector.normalize() else fallback

internal fun Vec3.normalizeSafe(): Vec3 = normalizeSafe(this)

/** A hash of [value] that is the same in every run: maps and sets hash their entries in key order. */
internal fun stableHashString(value: Any?): String {
    fun canonical(item: Any?): String = when (item) {
        null -> "null"
        is Map<*, *> -> item.entries
            .map { "${it.key}" to canonical(it.value) }
            .sortedBy { it.first }
            .joinToString(",", "{", "}") { "${it.first}=${it.second}" }
        is Set<*> -> item.map(::canonical).sorted().joinToString(",", "[", "]")
        is Iterable<*> -> item.joinToString(",", "[", "]", transform = ::canonical)
        else -> item.toString()
    }
    val text = canonical(value)
    var hash = -0x340d631b7bdddcdbL
    for (char in text) {
        hash = (hash xor char.code.toLong()) * 0x100000001b3L
    }
    return java.lang.Long.toHexString(hash)
}

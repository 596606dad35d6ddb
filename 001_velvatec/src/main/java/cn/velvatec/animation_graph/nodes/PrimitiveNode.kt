package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.CandidateData
import cn.velvatec.animation_graph.data.CapsuleSnapshot
import cn.velvatec.animation_graph.data.CollisionHitData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PathData
import cn.velvatec.animation_graph.data.PathPointData
import cn.velvatec.animation_graph.data.SurfaceHitData
import cn.velvatec.animation_graph.data.TransformData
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
    protected fun inputAny(name: String, context: GraphContext): Any? {
        // A connected port that reads as null falls through to the parameter, so the parameter
        // acts as the default for an empty connection.
        getInputOrNull(name)?.let { output -> UpdateNodeSupport.readAny(output)?.let { return it } }
        return getParameter(name, context)
    }

    protected fun inputString(name: String, context: GraphContext, default: String = ""): String =
        inputAny(name, context)?.let { UpdateNodeSupport.coerceString(it, default) } ?: default

    protected fun inputFloat(name: String, context: GraphContext, default: Float = 0.0f): Float =
        inputAny(name, context)?.let { UpdateNodeSupport.coerceFloat(it, default) } ?: default

    protected fun inputDouble(name: String, context: GraphContext, default: Double = 0.0): Double =
        inputAny(name, context)?.let { UpdateNodeSupport.coerceDouble(it, default) } ?: default

    protected fun inputInt(name: String, context: GraphContext, default: Int = 0): Int =
        inputAny(name, context)?.let { UpdateNodeSupport.coerceInt(it, default) } ?: default

    protected fun inputBool(name: String, context: GraphContext, default: Boolean = false): Boolean =
        inputAny(name, context)?.let { UpdateNodeSupport.coerceBoolean(it, default) } ?: default

    protected fun inputVec3(name: String, context: GraphContext, default: Vec3 = Vec3.ZERO): Vec3 =
        inputAny(name, context)?.let { UpdateNodeSupport.coerceVec3(it, default) } ?: default

    protected fun inputVec3OrNull(name: String, context: GraphContext): Vec3? =
        inputAny(name, context)?.let { UpdateNodeSupport.coerceVec3OrNull(it) }

    /** A quaternion given as a Quaternionf or as [x, y, z, w]; identity otherwise. */
    protected fun inputQuat(name: String, context: GraphContext): Quaternionf =
        when (val value = inputAny(name, context)) {
            is Quaternionf -> Quaternionf(value)
            is List<*> -> value.mapNotNull { (it as? Number)?.toFloat() }
                .takeIf { it.size >= 4 }
                ?.let { Quaternionf(it[0], it[1], it[2], it[3]) }
                ?: Quaternionf()
            else -> Quaternionf()
        }

    protected fun inputMap(name: String, context: GraphContext): Map<String, Any?> =
        coerceMap(inputAny(name, context))

    protected fun inputAnyList(name: String, context: GraphContext): List<Any?> =
        when (val value = inputAny(name, context)) {
            // Null gives an empty list and a lone value a one-element list; lists and arrays are
            // copied.
            null -> emptyList()
            is List<*> -> value.toList()
            is Array<*> -> value.toList()
            else -> listOf(value)
        }

    protected fun inputPath(name: String, context: GraphContext): PathData =
        coercePathData(inputAny(name, context))

    protected fun inputCandidate(name: String, context: GraphContext): CandidateData? =
        coerceCandidate(inputAny(name, context))

    protected fun inputCapsule(name: String, context: GraphContext): CapsuleSnapshot? =
        inputAny(name, context) as? CapsuleSnapshot

    /** A [TransformData], or a map of position, rotation and scale; [default] otherwise. */
    protected fun inputTransform(name: String, context: GraphContext, default: TransformData = TransformData()): TransformData =
        when (val value = inputAny(name, context)) {
            is TransformData -> value
            is Map<*, *> -> TransformData(
                position = UpdateNodeSupport.coerceVec3OrNull(value["position"]) ?: default.position,
                rotation = (value["rotation"] as? Quaternionf)?.let(::Quaternionf) ?: default.rotation,
                scale = UpdateNodeSupport.coerceVec3OrNull(value["scale"]) ?: default.scale,
                space = value["space"]?.toString() ?: default.space
            )
            else -> default
        }

    protected fun inputCollision(name: String, context: GraphContext): CollisionHitData? =
        inputAny(name, context) as? CollisionHitData

    protected fun inputSurface(name: String, context: GraphContext): SurfaceHitData? =
        inputAny(name, context) as? SurfaceHitData

    /** The "enabled" port or parameter; true when absent. */
    protected fun inputEnabled(context: GraphContext): Boolean = inputBool("enabled", context, true)

    /** The "clear" port or parameter: a request to clear what this node commands. */
    protected fun inputClear(context: GraphContext): Boolean = inputBool("clear", context, false)

    /** The "clear_on_disable" port or parameter: disabling the node also clears its command. */
    protected fun inputClearOnDisable(context: GraphContext): Boolean = inputBool("clear_on_disable", context, false)

    /** The "source" tag commands are marked with; the node id when blank. */
    protected fun inputSource(context: GraphContext): String = inputString("source", context).ifBlank { id }

    /**
     * Kotlin's lowercase() does not depend on the locale; " Foot " and "foot" name the same scope,
     * and a blank scope is "default".
     */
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

/**
 * A list keeps only the entries that read as points; any other value is an empty path.
 */
internal fun coercePathData(value: Any?): PathData = when (value) {
    is PathData -> value
    is List<*> -> PathData(points = value.mapNotNull(::coercePathPointData))
    else -> PathData()
}

internal fun coerceVec3OrNull(value: Any?): Vec3? = UpdateNodeSupport.coerceVec3OrNull(value)

/**
 * NaN and infinities become the default; negatives clamp to 0.
 */
internal fun nonNegativeFloat(value: Float, default: Float = 0.0f): Float =
    if (value.isFinite()) value.coerceAtLeast(0.0f) else default

internal fun Float.nonNegativeFloat(): Float = nonNegativeFloat(this)

internal fun nonNegativeDouble(value: Double, default: Double = 0.0): Double =
    if (value.isFinite()) value.coerceAtLeast(0.0) else default

/**
 * Clamped into [0, 1]: 1.5 gives 1, −2 gives 0, NaN gives the default.
 */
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

/**
 * Falls back to the zero vector; lengths up to 1e-6 (squared 1e-12) count as no direction.
 */
internal fun Vec3.normalizeSafe(): Vec3 = normalizeSafe(this)

/** A hash of [value] that is the same in every run: maps and sets hash their entries in key order. */
internal fun stableHashString(value: Any?): String {
    // Map entries are sorted by key text and set items by their text, so iteration order does not
    // change the hash; other iterables keep their order. Any other value hashes by toString(), so
    // values with equal text hash equally.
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
    // Each UTF-16 char code is xor-ed in and then multiplied; the Long arithmetic wraps on
    // overflow.
    var hash = -0x340d631b7bdddcdbL
    for (char in text) {
        hash = (hash xor char.code.toLong()) * 0x100000001b3L
    }
    // The hex is the unsigned bit pattern without leading zeros, so its length varies.
    return java.lang.Long.toHexString(hash)
}

internal fun coerceVec3(value: Any?, default: Vec3 = Vec3.ZERO): Vec3 = UpdateNodeSupport.coerceVec3(value, default)

/** [previous] moved towards [current] by [alpha] for numbers and vectors; [current] for anything else. */
internal fun blendAny(previous: Any?, current: Any?, alpha: Float): Any? = when {
    // Numbers come back as Double whatever their type: 2 and 4 at alpha 0.25 give 2.5.
    previous is Number && current is Number ->
        previous.toDouble() + (current.toDouble() - previous.toDouble()) * alpha
    previous is Vec3 && current is Vec3 -> previous.lerp(current, alpha.toDouble())
    else -> current
}

/** [target] reached from [previous] by at most [maxStep] for numbers and vectors; [target] for anything else. */
internal fun limitAny(previous: Any?, target: Any?, maxStep: Float): Any? = when {
    previous is Number && target is Number -> {
        val from = previous.toDouble()
        // Example: from 1 towards 5 with maxStep 0.5 gives 1.5.
        from + (target.toDouble() - from).coerceIn(-maxStep.toDouble(), maxStep.toDouble())
    }
    previous is Vec3 && target is Vec3 -> {
        val delta = target.subtract(previous)
        val length = delta.length()
        // Within reach the target is returned exactly, which also keeps a zero length out of the
        // division.
        if (length <= maxStep) target else previous.add(delta.scale(maxStep / length))
    }
    else -> target
}

/** The rotation whose basis is the given axes, made orthonormal around [yAxis]. */
internal fun quatFromAxes(xAxis: Vec3, yAxis: Vec3, zAxis: Vec3): Quaternionf {
    // y keeps its direction; x is made perpendicular to it by removing its part along y.
    val y = normalizeSafe(yAxis, Vec3(0.0, 1.0, 0.0))
    var x = normalizeSafe(xAxis.subtract(y.scale(xAxis.dot(y))))
    // When xAxis is parallel to y or zero, x comes from y × zAxis, then from +X.
    if (x.lengthSqr() < 1.0e-12) x = normalizeSafe(y.cross(zAxis), Vec3(1.0, 0.0, 0.0))
    // z is rebuilt from x and y, so zAxis only matters in the fallback above.
    val z = x.cross(y)
    // JOML's Matrix3f constructor takes its values column by column, so each axis becomes a
    // column.
    val basis = org.joml.Matrix3f(
        x.x.toFloat(), x.y.toFloat(), x.z.toFloat(),
        y.x.toFloat(), y.y.toFloat(), y.z.toFloat(),
        z.x.toFloat(), z.y.toFloat(), z.z.toFloat()
    )
    // setFromNormalized expects an orthonormal basis, which the steps above build.
    return Quaternionf().setFromNormalized(basis)
}

/** The part of [vector] along [onto]; zero when [onto] has no length. */
internal fun vecProject(vector: Vec3, onto: Vec3): Vec3 {
    val lengthSqr = onto.lengthSqr()
    // Same 1e-12 squared-length threshold as normalizeSafe.
    return if (lengthSqr > 1.0e-12) onto.scale(vector.dot(onto) / lengthSqr) else Vec3.ZERO
}

/** [vector] less its part along [normal]. */
internal fun vecProjectOnPlane(vector: Vec3, normal: Vec3): Vec3 = vector.subtract(vecProject(vector, normal))

/** True when [tag] is among [tags], or (unless [exact]) one of them lies below it ("a.b" matches "a.b.c"). */
internal fun gameplayTagMatches(tags: Collection<String>, tag: String, exact: Boolean): Boolean {
    val requested = tag.trim()
    // A blank tag never matches, not even a blank entry in [tags].
    if (requested.isEmpty()) return false
    return tags.any { actual ->
        val normalized = actual.trim()
        // The "." keeps "a.b" from matching "a.bc".
        normalized == requested || (!exact && normalized.startsWith("$requested."))
    }
}

/**
 * An orthonormal frame on a surface: "normal" is the unit [normal], "tangent" is [forward] laid
 * into the surface (or any direction in it when [forward] is along the normal), "binormal"
 * completes them.
 */
internal fun buildSurfaceFrame(normal: Vec3, forward: Vec3): Map<String, Any> {
    val up = normalizeSafe(normal, Vec3(0.0, 1.0, 0.0))
    var tangent = normalizeSafe(vecProjectOnPlane(forward, up))
    // A forward along the normal leaves no tangent; world up helps unless the normal is nearly
    // vertical, then +X.
    if (tangent.lengthSqr() < 1.0e-12) {
        val helper = if (kotlin.math.abs(up.y) < 0.99) Vec3(0.0, 1.0, 0.0) else Vec3(1.0, 0.0, 0.0)
        tangent = normalizeSafe(vecProjectOnPlane(helper, up), Vec3(1.0, 0.0, 0.0))
    }
    // The binormal is tangent × normal.
    return linkedMapOf("tangent" to tangent, "normal" to up, "binormal" to tangent.cross(up))
}

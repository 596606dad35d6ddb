/*
 * Helps sync animation graph parameters over the network. It deep-copies parameter maps into
 * read-only form and decides which names local prediction keeps over incoming values. It also
 * builds text for sync traces. When a value is kept, describeLocalPredictedSkipReason compares the
 * local and incoming numbers to label why, and formatSyncTraceValue renders values for the trace.
 */
package cn.velvatec.animation_graph.integration

import cn.velvatec.animation_graph.input.GraphParameterChangeMetadata
import java.util.Collections
import java.util.Locale
import kotlin.math.abs

/**
 * Keeps the source map's iteration order and converts each value with immutableNetworkValue; the
 * returned map rejects writes.
 */
fun immutableOrderedNetworkParameters(source: Map<String, Any>): Map<String, Any> {
    val immutable = LinkedHashMap<String, Any>(source.size)
    source.forEach { (name, value) ->
        immutable[name] = immutableNetworkValue(value) as Any
    }
    return Collections.unmodifiableMap(immutable)
}

/**
 * Recurses through maps, sets, collections, object arrays, Pair and Triple, rebuilding each into a
 * read-only or new container. Object arrays become lists, primitive arrays are cloned, and any
 * other value is returned as is. Map keys are converted too, so two keys that convert equal
 * collapse into one entry.
 */
private fun immutableNetworkValue(value: Any?): Any? = when (value) {
    is Map<*, *> -> value
        .mapKeys { (key, _) -> immutableNetworkValue(key) }
        .mapValues { (_, nestedValue) -> immutableNetworkValue(nestedValue) }
        .let { immutable -> Collections.unmodifiableMap(immutable) }
    is Set<*> -> Collections.unmodifiableSet(value.mapTo(LinkedHashSet(value.size)) { item -> immutableNetworkValue(item) })
    is Collection<*> -> Collections.unmodifiableList(value.map { item -> immutableNetworkValue(item) })
    is Array<*> -> Collections.unmodifiableList(value.map { item -> immutableNetworkValue(item) })
    is ByteArray -> value.clone()
    is ShortArray -> value.clone()
    is IntArray -> value.clone()
    is LongArray -> value.clone()
    is FloatArray -> value.clone()
    is DoubleArray -> value.clone()
    is BooleanArray -> value.clone()
    is CharArray -> value.clone()
    is Pair<*, *> -> Pair(immutableNetworkValue(value.first), immutableNetworkValue(value.second))
    is Triple<*, *, *> -> Triple(
        immutableNetworkValue(value.first),
        immutableNetworkValue(value.second),
        immutableNetworkValue(value.third),
    )
    else -> value
}

fun shouldPreserveLocalPredictedNetworkedParam(name: String): Boolean {
    val sourceName = GraphParameterChangeMetadata.sourceParameterName(name)
    // A name that the metadata resolves to a source parameter is preserved whenever that source
    // is.
    if (sourceName != null && shouldPreserveLocalPredictedNetworkedParam(sourceName)) {
        return true
    }
    // This is checked before the predicted list and prefixes, so spark.locomotion.head_look_mode
    // returns false while spark.locomotion.pause.x returns true.
    if (name in LOCAL_PLAYER_SERVER_AUTHORED_LOCOMOTION_PARAMS) {
        return false
    }
    return name in LOCAL_PLAYER_PREDICTED_NETWORK_PARAMS ||
        name.startsWith("spark_force_foot_lock_") ||
        name.startsWith("spark.stair_path.") ||
        name.startsWith("spark.predict_ik.") ||
        name.startsWith("spark.locomotion.pause.") ||
        name.startsWith("spark.mesh_recovery.")
}

internal fun isLocomotionSyncTraceParam(name: String): Boolean =
    name == "speed" ||
        name == "isSprinting" ||
        name == "inputMagnitude" ||
        name == "inputYaw" ||
        name.startsWith("spark.locomotion.")

/**
 * Numbers print with four decimals using Locale.ROOT, so 1 becomes 1.0000 with a dot separator
 * whatever the default locale.
 */
internal fun formatSyncTraceValue(value: Any?): String = when (value) {
    is Number -> "%.4f".format(Locale.ROOT, value.toDouble())
    is Boolean -> value.toString()
    null -> "null"
    else -> value.toString()
}

internal fun describeLocalPredictedSkipReason(
    name: String,
    localValue: Any?,
    incomingValue: Any?,
): String {
    val localNumber = syncTraceNumericValue(localValue)
    val incomingNumber = syncTraceNumericValue(incomingValue)
    // Values within 1.0E-4 of zero count as zero, and only values above it count as active. So
    // local 0.0 with incoming 0.35 gives local_zero_blocks_server_active, while a negative
    // incoming value matches neither of the first two branches.
    return when {
        localNumber != null && incomingNumber != null &&
            abs(localNumber) <= 1.0E-4 &&
            incomingNumber > 1.0E-4 -> "local_zero_blocks_server_active"
        localNumber != null && incomingNumber != null &&
            localNumber > 1.0E-4 &&
            abs(incomingNumber) <= 1.0E-4 -> "local_active_blocks_server_zero"
        name == "isSprinting" && localValue is Boolean && incomingValue is Boolean && localValue != incomingValue ->
            "sprint_bool_mismatch"
        else -> "local_prediction_preserved"
    }
}

/**
 * Booleans map to 1.0 or 0.0, and unparsable strings or other types map to null, which skips the
 * numeric branches.
 */
private fun syncTraceNumericValue(value: Any?): Double? = when (value) {
    is Number -> value.toDouble()
    is Boolean -> if (value) 1.0 else 0.0
    is String -> value.toDoubleOrNull()
    else -> null
}

internal val lastLocalPredictedSyncSkipTrace = LinkedHashMap<String, String>()

private val LOCAL_PLAYER_SERVER_AUTHORED_LOCOMOTION_PARAMS = setOf(
    "spark.locomotion.facing_owner",
    "spark.locomotion.head_look_enabled",
    "spark.locomotion.head_facing_owner",
    "spark.locomotion.head_look_mode",
    "spark.locomotion.head_look_animation_weight",
    "spark.locomotion.head_look_body_group",
    "locomotion_facing_owner",
)

private val LOCAL_PLAYER_PREDICTED_NETWORK_PARAMS = setOf(
    "speed",
    "verticalMovement",
    "isOnGround",
    "isCrouching",
    "isSwimming",
    "isFlying",
    "isClimbing",
    "isSprinting",
    "isFalling",
    "inputMagnitude",
    "inputYaw",
    "aimYaw",
    "aimPitch",
    "root_motion_body_yaw",
    "locomotion_leg_direction_lag_rotation",
    "locomotion_target_speed_per_tick",
    "jumpInputActive",
    "isJumping",
    "jumpStarted",
    "jumpFalling",
    "jumpLanded",
    "locomotion_backward_walk_mode",
    "jumpAnimationMode",
)

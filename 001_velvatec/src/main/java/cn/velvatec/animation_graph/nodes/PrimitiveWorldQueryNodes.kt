/*
 * Coerces loosely typed inputs into probe origin and forward vectors, and builds the unblocked
 * CollisionHitData reported when a query finds nothing.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.CollisionHitData
import net.minecraft.world.phys.Vec3

internal fun coerceMotionProbeOrigin(value: Any?, fallback: Vec3): Vec3 {
    val map = coerceMap(value)
    // The first non-null of ground_position, entity_position and position is coerced; if that
    // gives null, the whole value is coerced with the fallback.
    return coerceVec3OrNull(map["ground_position"] ?: map["entity_position"] ?: map["position"])
        ?: coerceVec3(value, fallback)
}

internal fun coerceMotionProbeForward(value: Any?, fallback: Vec3): Vec3 {
    val map = coerceMap(value)
    val fromMotion = coerceVec3OrNull(map["move_dir_world"] ?: map["forward"] ?: map["look_direction"])
    val raw = fromMotion ?: coerceVec3(value, fallback)
    // Only a vector from a motion key is normalized, and only above 1e-12 squared length; other
    // vectors keep their length.
    return if (fromMotion != null && raw.lengthSqr() > 1.0e-12) raw.normalize() else raw
}

internal fun collisionMiss(
    start: Vec3,
    delta: Vec3,
    debugLabel: String,
    reason: String,
) = CollisionHitData(
    position = start.add(delta),
    normal = Vec3.ZERO,
    distance = delta.length(),
    fraction = 1.0,
    blocked = false,
    blockedDelta = delta,
    unblockedDelta = delta,
    metadata = linkedMapOf(
        "valid" to false,
        "miss" to true,
        "reason" to reason,
        "debug_label" to debugLabel,
    ),
)

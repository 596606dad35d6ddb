/*
 * Outcome of one shape replacement, including object counts around it.
 */
package cn.velvatec.physics.level

internal data class PhysicsLevelPhysicsLevelPhysicsLevelBroadphaseShapeReplacementResult(
    val refreshed: Boolean,
    val wasInWorld: Boolean,
    val objectCountBefore: Int,
    val objectCountAfter: Int,
)

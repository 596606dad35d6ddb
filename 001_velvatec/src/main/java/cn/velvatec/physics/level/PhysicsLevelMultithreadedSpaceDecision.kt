/*
 * Holds whether a multithreaded space was requested and admitted, the reason code, and the probed
 * thread count.
 */
package cn.velvatec.physics.level

data class PhysicsLevelMultithreadedSpaceDecision(
    val requested: Boolean,
    val admitted: Boolean,
    val reason: String,
    val threadCount: Int?,
)

/*
 * Pairs a physics step request with the nano time it was accepted and its coalescedBefore value.
 */
package cn.velvatec.physics.level

data class PhysicsLevelAcceptedStepRequest(
    val request: PhysicsLevelStepRequest,
    val acceptedAtNanos: Long,
    val coalescedBefore: Long,
)

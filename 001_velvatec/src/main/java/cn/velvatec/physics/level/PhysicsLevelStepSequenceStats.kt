/*
 * Read-only snapshot of step-request sequencing, tagged with the world epoch: sequence positions,
 * per-outcome counters and the largest request lag seen, in nanoseconds.
 */
package cn.velvatec.physics.level

data class PhysicsLevelStepSequenceStats(
    val worldEpoch: Long,
    val epochOpen: Boolean,
    val nextRequestSequence: Long,
    val lastAcceptedRequestSequence: Long,
    val lastCompletedRequestSequence: Long,
    val physicsStepSequence: Long,
    val coalescedRequestCount: Long,
    val maxObservedRequestLagNanos: Long,
    val staleRequestCount: Long,
    val rejectedRequestCount: Long,
    val failedBatchCount: Long,
)

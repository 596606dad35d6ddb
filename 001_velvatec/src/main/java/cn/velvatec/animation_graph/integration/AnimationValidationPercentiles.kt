/*
 * Holds median, 95th and 99th percentile durations in nanoseconds.
 */
package cn.velvatec.animation_graph.integration

data class AnimationValidationPercentiles(
    val p50Nanos: Long,
    val p95Nanos: Long,
    val p99Nanos: Long,
)

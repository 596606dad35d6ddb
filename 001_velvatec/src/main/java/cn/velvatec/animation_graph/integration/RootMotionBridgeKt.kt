/*
 * Fifty milliseconds in nanoseconds, the threshold for logging slow bridge calls.
 */
package cn.velvatec.animation_graph.integration

internal const val ROOT_MOTION_BRIDGE_DIAG_SLOW_NANOS: Long = 50_000_000L

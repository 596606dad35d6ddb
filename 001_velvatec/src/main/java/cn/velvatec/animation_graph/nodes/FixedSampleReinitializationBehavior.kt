/*
 * Two modes for fixed-sample reinitialisation: from an explicit time, or from the start position.
 */
package cn.velvatec.animation_graph.nodes

enum class FixedSampleReinitializationBehavior {
    EXPLICIT_TIME,
    START_POSITION,
}

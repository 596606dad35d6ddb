/*
 * Groups an enabled flag, a bone group name and a follow ratio.
 */
package cn.velvatec.animation_graph.integration

data class GraphLegDirectionLagConfig(
    val enabled: Boolean,
    val boneGroup: String,
    val followRatio: Float,
)

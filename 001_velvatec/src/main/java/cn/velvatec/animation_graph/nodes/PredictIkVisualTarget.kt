/*
 * Target that predicted IK aims a foot at, with an optional surface normal and progress.
 */
package cn.velvatec.animation_graph.nodes

import net.minecraft.world.phys.Vec3

data class PredictIkVisualTarget(
    val worldPosition: Vec3,
    val normalWorld: Vec3?,
    val progress: Float,
    val source: String,
    val lockPlanarPosition: Boolean = false,
    val ignoreRestrictedSide: Boolean = false
)

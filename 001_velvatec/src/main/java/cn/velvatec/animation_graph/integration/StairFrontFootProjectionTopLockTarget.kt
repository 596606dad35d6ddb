/*
 * Holds a world-space foot target and projection point, each with a source label.
 */
package cn.velvatec.animation_graph.integration

import net.minecraft.world.phys.Vec3

internal data class StairFrontFootProjectionTopLockTarget(
    val worldTarget: Vec3,
    val projectionWorld: Vec3,
    val projectionSource: String,
    val targetSource: String
)

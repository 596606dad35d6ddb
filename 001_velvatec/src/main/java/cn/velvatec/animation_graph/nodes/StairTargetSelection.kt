package cn.velvatec.animation_graph.nodes

import net.minecraft.world.phys.Vec3

/**
 * 记录一帧的阶梯目标选择结果以及下一帧使用的 target latch。
 */
internal data class StairTargetSelection(
    val stairsDetected: Boolean,
    val targetGround: Vec3?,
    val edgeWorld: Vec3?,
    val edgeDistance: Double,
    val heightDelta: Double,
    val source: StairTargetSource,
    val heldTargetActive: Boolean,
    val nextLatch: StairTargetLatch
)

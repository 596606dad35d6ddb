package cn.velvatec.animation_graph.integration

import net.minecraft.world.phys.Vec3

/**
 * 前脚投影逻辑产出的世界目标。
 *
 * 只表达 world-space 的 target 及其来源。
 */
internal data class StairFrontFootProjectionWorldTarget(
    val worldTarget: Vec3,
    val source: String
)

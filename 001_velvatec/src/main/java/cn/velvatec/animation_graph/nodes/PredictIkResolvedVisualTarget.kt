package cn.velvatec.animation_graph.nodes

import net.minecraft.world.phys.Vec3

/** Where a foot's visual target ends up, in world space and in the effector's component space. */
data class PredictIkResolvedVisualTarget(
    val worldTarget: Vec3,
    val effectorComponentTarget: Vec3
)

package cn.velvatec.animation_graph.data

import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import net.minecraft.world.phys.Vec3

/** Root motion the graph imposes in place of the animation's: a delta, or a path to follow. */
data class RootMotionCommandData(
    val delta: Vec3 = Vec3.ZERO,
    val path: PathData? = null,
    val axisMask: RootMotionAxisMask = RootMotionAxisMask(),
    val verticalOwnership: String = "host",
    val sweepPolicy: String = "host",
    val source: String = "",
    val priority: Int = 0,
    val reason: String = ""
)

package cn.velvatec.animation.ik.foot_planning.model

import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkEffectorRuntime
import net.minecraft.world.phys.Vec3

/** What the planner needs for one effector in one frame. */
data class PredictIkPlannerFrameInput(
    val runtime: PredictIkEffectorRuntime,
    val startGround: Vec3?,
    val currentFootWorld: Vec3?,
    val forwardDirWorld: Vec3?,
    val preferredDistance: Double?,
    val allowAssignment: Boolean,
    val rootMotionTakeoverActive: Boolean,
    val otherRuntimes: List<PredictIkEffectorRuntime>,
    val effectorId: PredictIkEffectorId,
    val mode: PredictIkPlannerMode,
)

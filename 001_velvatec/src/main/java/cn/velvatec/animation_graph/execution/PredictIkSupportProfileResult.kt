package cn.velvatec.animation_graph.execution

import cn.velvatec.animation.ik.foot_planning.model.PredictIkSupportSegment
import net.minecraft.world.phys.Vec3

/**
 * 起步支撑区间识别输出。
 */
data class PredictIkSupportProfileResult(
  val anchorGround: Vec3,
  val forwardDirWorld: Vec3,
  val supports: List<PredictIkSupportSegment>,
)

package cn.velvatec.animation_graph.execution

import cn.velvatec.animation.ik.foot_planning.model.PredictIkFootPathPoint
import net.minecraft.world.phys.Vec3

/**
 * 起步路径采样输出。
 */
data class PredictIkStepPathResult(
  val anchorGround: Vec3,
  val launchWorld: Vec3,
  val startGround: Vec3,
  val endGround: Vec3,
  val points: List<PredictIkFootPathPoint>,
  val totalLength: Double,
)

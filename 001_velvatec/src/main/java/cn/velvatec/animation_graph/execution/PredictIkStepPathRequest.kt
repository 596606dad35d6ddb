package cn.velvatec.animation_graph.execution

import cn.velvatec.animation.ik.foot_planning.path.PredictIkPathSampler
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * 起步路径采样输入。
 */
data class PredictIkStepPathRequest(
  val entity: LivingEntity? = null,
  val anchorGround: Vec3,
  val launchWorld: Vec3,
  val forwardDirWorld: Vec3,
  val targetGround: Vec3? = null,
  val config: PredictIkPathSampler.PredictIkPathSamplingConfig = PredictIkPathSampler.PredictIkPathSamplingConfig(),
)

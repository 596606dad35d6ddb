package cn.velvatec.animation_graph.execution

import cn.velvatec.animation.ik.foot_planning.path.PredictIkPathSampler
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * 起步支撑区间识别输入。
 */
data class PredictIkSupportProfileRequest(
  val entity: LivingEntity? = null,
  val anchorGround: Vec3,
  val forwardDirWorld: Vec3,
  val config: PredictIkPathSampler.PredictIkPathSamplingConfig = PredictIkPathSampler.PredictIkPathSamplingConfig(),
)

/*
 * Supplies RootMotionSourceTask with a jump-force root motion source built from direction,
 * separate horizontal and vertical strengths, duration and priority, which defaults to 5.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation.root_motion.source.JumpForceRootMotionSource
import cn.velvatec.animation.root_motion.source.RootMotionSource
import cn.velvatec.gas.ability.AbilitySpec
import net.minecraft.world.phys.Vec3

/**
 * 在能力激活时注册一个 RootMotion 跳跃力源
 */
class ApplyRootMotionJumpForceTask(
    spec: AbilitySpec<*>,
    private val direction: Vec3,
    private val horizontalStrength: Double,
    private val verticalStrength: Double,
    private val duration: Double,
    private val priority: Int = 5,
    onFinished: (AbilityTaskResult) -> Unit = {},
) : RootMotionSourceTask(spec, onFinished) {

    // The source id comes from generateId on the animatable's root motion sources; the other
    // values are handed on unchanged, and no accumulate mode or settings are set here.
    override fun createSource(animatable: AnimationEntityAnimatable<*>): RootMotionSource {
        return JumpForceRootMotionSource(
            sourceId = animatable.animController.getRootMotionSources().generateId(),
            direction = direction,
            horizontalStrength = horizontalStrength,
            verticalStrength = verticalStrength,
            duration = duration,
            priority = priority,
        )
    }
}

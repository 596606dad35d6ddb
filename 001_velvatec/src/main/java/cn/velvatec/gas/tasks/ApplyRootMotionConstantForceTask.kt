/*
 * Supplies RootMotionSourceTask with a constant-force root motion source that pushes along
 * forceDir at the given strength for the given duration, built from the constructor arguments.
 * Defaults are priority 5, OVERRIDE accumulation, ignoreZ off and an empty onFinished callback.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation.root_motion.source.RootMotionAccumulateMode
import cn.velvatec.animation.root_motion.source.RootMotionConstantForceSource
import cn.velvatec.animation.root_motion.source.RootMotionSettings
import cn.velvatec.animation.root_motion.source.RootMotionSource
import cn.velvatec.gas.ability.AbilitySpec
import net.minecraft.world.phys.Vec3

/**
 * 在能力激活时注册一个 RootMotionConstantForceSource
 */
class ApplyRootMotionConstantForceTask(
    spec: AbilitySpec<*>,
    private val forceDir: Vec3,
    private val strength: Double,
    private val duration: Double,
    private val priority: Int = 5,
    private val mode: RootMotionAccumulateMode = RootMotionAccumulateMode.OVERRIDE,
    private val ignoreZ: Boolean = false,
    onFinished: (AbilityTaskResult) -> Unit = {},
) : RootMotionSourceTask(spec, onFinished) {

    // The source id comes from generateId on the animatable's root motion sources. Priority and
    // mode are passed as the source's initial values, and ignoreZ is wrapped in RootMotionSettings
    // rather than passed directly.
    override fun createSource(animatable: AnimationEntityAnimatable<*>): RootMotionSource {
        return RootMotionConstantForceSource(
            sourceId = animatable.animController.getRootMotionSources().generateId(),
            initialPriority = priority,
            initialMode = mode,
            direction = forceDir,
            strength = strength,
            duration = duration,
            settings = RootMotionSettings(ignoreZ = ignoreZ),
        )
    }
}

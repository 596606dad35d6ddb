/*
 * Supplies RootMotionSourceTask with a move-to root motion source aimed at a fixed target
 * position, using the given duration, priority (default 5) and ignoreZ flag (default off).
 */
package cn.velvatec.gas.tasks

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation.root_motion.source.MoveToRootMotionSource
import cn.velvatec.animation.root_motion.source.RootMotionSource
import cn.velvatec.gas.ability.AbilitySpec
import net.minecraft.world.phys.Vec3

/**
 * 让实体移动到指定目标位置
 * 目标位置由 Ability 计算并传入，具体由 [MoveToRootMotionSource] 处理
 */
class ApplyRootMotionMoveToTask(
    spec: AbilitySpec<*>,
    private val target: Vec3,
    private val duration: Double,
    private val priority: Int = 5,
    private val ignoreZ: Boolean = false,
    onFinished: (AbilityTaskResult) -> Unit = {},
) : RootMotionSourceTask(spec, onFinished) {

    // The target is the value captured at construction, and the source id comes from generateId on
    // the animatable's root motion sources.
    override fun createSource(animatable: AnimationEntityAnimatable<*>): RootMotionSource {
        return MoveToRootMotionSource(
            sourceId = animatable.animController.getRootMotionSources().generateId(),
            target = target,
            duration = duration,
            priority = priority,
            ignoreZ = ignoreZ,
        )
    }
}

/*
 * Converts an authored action root-motion config into the runtime config, scaling it by a control
 * weight clamped to 0..1. Root motion is enabled with mode EVERYTHING only when the authored
 * config is enabled and the weight exceeds 0.0001. Otherwise it is disabled with mode NONE.
 */
@file:JvmName("ActionRootMotionSupportKt")

package cn.velvatec.action.graph.support

import cn.velvatec.action.asset.ActionRootMotionConfig
import cn.velvatec.animation.root_motion.policy.RootMotionMode
import cn.velvatec.animation.root_motion.policy.RootMotionPlanarPolicy
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig

fun ActionRootMotionConfig.toRuntimeConfig(controlWeight: Double = 1.0): RootMotionConfig {
    val safeControlWeight = controlWeight.coerceIn(0.0, 1.0)
    val safeRetention = vanillaMovementRetention.coerceIn(0.0, 1.0)
    // For example, a weight of 0.5 with authored retention 0.2 gives a vanilla retention of 1 -
    // 0.8 * 0.5 = 0.6. Exclusive planar authority, however, is derived from the unscaled 0.2.
    return RootMotionConfig(
        enabled = enabled && safeControlWeight > 0.0001,
        rootBoneName = rootBoneName,
        axisMask = axisMask,
        blendWeight = rootMotionWeight.coerceIn(0.0, 1.0) * safeControlWeight,
        rotationScale = rootYawScale.coerceAtLeast(0.0),
        rootMotionMode = if (enabled && safeControlWeight > 0.0001) RootMotionMode.EVERYTHING else RootMotionMode.NONE,
        vanillaMovementRetention = 1.0 - ((1.0 - safeRetention) * safeControlWeight),
        exclusivePlanarAuthority = RootMotionPlanarPolicy.exclusiveAuthorityForAuthoredRetention(safeRetention)
    )
}

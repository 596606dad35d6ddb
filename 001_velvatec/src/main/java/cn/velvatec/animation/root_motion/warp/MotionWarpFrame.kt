/*
 * Holds one warped frame: its instance, target name, and local root deltas before and after
 * warping.
 */
package cn.velvatec.animation.root_motion.warp

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import net.minecraft.world.phys.Vec3

data class MotionWarpFrame(
    val animInstance: AnimationPlaybackInstance,
    val warpTargetName: String,
    val inputDeltaLocal: Vec3,
    val outputDeltaLocal: Vec3
)

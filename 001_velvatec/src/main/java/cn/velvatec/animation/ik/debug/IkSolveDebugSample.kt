/*
 * Holds the positions from one IK solve at each stage (before solving, after solving and after the
 * pole pass), together with the raw and processed target, for a debug sink.
 */
package cn.velvatec.animation.ik.debug

import cn.velvatec.animation.AnimationAnimatable
import net.minecraft.world.phys.Vec3

data class IkSolveDebugSample(
    val nodeId: String,
    val chainId: String,
    val animatable: AnimationAnimatable<*>,
    val base: Vec3,
    val jointBefore: Vec3?,
    val effectorBefore: Vec3?,
    val target: Vec3,
    val processedTarget: Vec3,
    val jointAfterSolve: Vec3?,
    val effectorAfterSolve: Vec3?,
    val jointAfterPole: Vec3?,
    val effectorAfterPole: Vec3?,
    val poleTarget: Vec3?,
)

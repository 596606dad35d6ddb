/*
 * Turns the pre and post values of keyframes, and raw Minecraft vectors, into JOML vectors for
 * sampling.
 */
package cn.velvatec.animation.sampling

import cn.velvatec.animation.asset.AnimationKeyframe
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f

interface AnimationKeyframeValueResolver {
    fun evalPre(frame: AnimationKeyframe): Vector3f
    fun evalPost(frame: AnimationKeyframe): Vector3f
    fun eval(vec: Vec3): Vector3f
}

/*
 * Resolver that reads the pre and post vectors of keyframes as plain numbers. It converts each
 * Minecraft Vec3 straight to a JOML Vector3f with no other processing.
 */
package cn.velvatec.animation.sampling

import cn.velvatec.animation.asset.AnimationKeyframe
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f

object AnimationNumericKeyframeValueResolver : AnimationKeyframeValueResolver {

    override fun evalPre(frame: AnimationKeyframe): Vector3f = eval(frame.pre)

    override fun evalPost(frame: AnimationKeyframe): Vector3f = eval(frame.post)

    override fun eval(vec: Vec3): Vector3f = vec.toVector3f()
}

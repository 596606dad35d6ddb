/*
 * Receives the node target updates that the target debug bridge relays.
 */
package cn.velvatec.animation.ik.debug

import cn.velvatec.animation.AnimationAnimatable
import net.minecraft.world.phys.Vec3

fun interface IkTargetDebugSink {
    fun update(nodeId: String, target: Vec3, animatable: AnimationAnimatable<*>)
}

/*
 * Relays a node's target and animatable to the last bound sink; update does nothing until bind has
 * been called.
 */
package cn.velvatec.animation.ik.debug

import cn.velvatec.animation.AnimationAnimatable
import net.minecraft.world.phys.Vec3

object IkTargetDebugBridge {
    @Volatile
    private var sink: IkTargetDebugSink? = null

    fun bind(clientSink: IkTargetDebugSink) {
        sink = clientSink
    }

    fun update(nodeId: String, target: Vec3, animatable: AnimationAnimatable<*>) {
        sink?.update(nodeId, target, animatable)
    }
}

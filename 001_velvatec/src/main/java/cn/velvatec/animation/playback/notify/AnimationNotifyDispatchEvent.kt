/*
 * Describes one fired notify: identity, phase, game time and payload, plus an optional playback
 * instance.
 */
package cn.velvatec.animation.playback.notify

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import net.minecraft.world.entity.Entity

data class AnimationNotifyDispatchEvent(
    val anim: AnimationPlaybackInstance? = null,
    val entityOverride: Entity? = null,
    val notifyName: String,
    val notifyKey: String,
    val notifyInstanceId: String?,
    val notifyType: String,
    val phase: AnimationNotifyPhase,
    val gameTime: Long,
    val payload: Map<String, Any?>,
) {
    /**
     * Uses the override first, else the holder's animatable if it is an Entity, otherwise null.
     */
    val entity: Entity?
        get() = entityOverride ?: anim?.holder?.animatable as? Entity
}

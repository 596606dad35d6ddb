package cn.velvatec.animation.event

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.model.ModelInstance
import cn.velvatec.model.pose.ModelBonePose
import net.neoforged.bus.api.Event

/**
 * Posted on the game event bus when a bone's pose is updated. Handlers may replace
 * [newTransform]; [originNewTransform] keeps the value the update brought.
 */
class AnimationBoneUpdateEvent(
    val model: ModelInstance,
    val bonePose: ModelBonePose,
    val oldTransform: AnimationPlaybackKeyData,
    val originNewTransform: AnimationPlaybackKeyData,
) : Event() {
    /**
     * Starts equal to originNewTransform, so comparing the two shows whether a handler replaced
     * it.
     */
    var newTransform: AnimationPlaybackKeyData = originNewTransform
}

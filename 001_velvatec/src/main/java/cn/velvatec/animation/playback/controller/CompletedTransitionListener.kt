/*
 * Transition listener that, when triggered, calls every handler the playback instance has
 * registered under the Completed event's class, passing the instance and that event.
 */
package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.playback.data.AnimationPlaybackEvent
import ru.nsk.kstatemachine.transition.Transition
import ru.nsk.kstatemachine.transition.TransitionParams

class CompletedTransitionListener(
    private val instance: AnimationPlaybackInstance
) : Transition.Listener {
    override suspend fun onTriggered(transitionParams: TransitionParams<*>) {
        // 触发 Completed 事件
        val complete = AnimationPlaybackEvent.Completed
        // A missing map entry skips dispatch, and each handler is cast unchecked.
        instance.eventHandlers[complete::class]?.forEach { handler ->
            (handler as ((AnimationPlaybackInstance, AnimationPlaybackEvent) -> Unit)).invoke(instance, complete)
        }
    }
}

/*
 * Transition listener that, when triggered, calls every handler the playback instance has
 * registered under the Interrupted event's class, passing the instance and that event.
 */
package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.playback.data.AnimationPlaybackEvent
import ru.nsk.kstatemachine.transition.Transition
import ru.nsk.kstatemachine.transition.TransitionParams

class InterruptedTransitionListener(
    private val instance: AnimationPlaybackInstance
) : Transition.Listener {
    override suspend fun onTriggered(transitionParams: TransitionParams<*>) {
        // 触发 Interrupted 事件
        val interrupt = AnimationPlaybackEvent.Interrupted
        // Without registered handlers nothing is invoked, and each handler is cast unchecked.
        instance.eventHandlers[interrupt::class]?.forEach { handler ->
            (handler as ((AnimationPlaybackInstance, AnimationPlaybackEvent) -> Unit)).invoke(instance, interrupt)
        }
    }
}

/*
 * Transition listener with the same behaviour as InterruptedTransitionListener: when triggered, it
 * calls each handler registered on the instance under the Interrupted event's class, passing the
 * instance and the event.
 */
package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.playback.data.AnimationPlaybackEvent
import ru.nsk.kstatemachine.transition.Transition
import ru.nsk.kstatemachine.transition.TransitionParams

class SecondInterruptedTransitionListener(
    private val instance: AnimationPlaybackInstance
) : Transition.Listener {
    override suspend fun onTriggered(transitionParams: TransitionParams<*>) {
        // 触发 Interrupted 事件
        val interrupt = AnimationPlaybackEvent.Interrupted
        // No entry in the map means no call.
        instance.eventHandlers[interrupt::class]?.forEach { handler ->
            (handler as ((AnimationPlaybackInstance, AnimationPlaybackEvent) -> Unit)).invoke(instance, interrupt)
        }
    }
}

/*
 * Event matcher that restricts a transition to the playback instance's TransitionFinish events.
 * eventClass names the type, and match confirms it with an is check, so subtypes also pass.
 */
package cn.velvatec.animation.playback.controller

import kotlin.reflect.KClass
import ru.nsk.kstatemachine.event.Event
import ru.nsk.kstatemachine.event.EventMatcher

class TransitionFinishEventMatcher : EventMatcher<AnimationPlaybackInstance.AnimationStateEvent.TransitionFinish> {
    override val eventClass: KClass<AnimationPlaybackInstance.AnimationStateEvent.TransitionFinish>
        get() = AnimationPlaybackInstance.AnimationStateEvent.TransitionFinish::class

    override suspend fun match(value: Event): Boolean =
        value is AnimationPlaybackInstance.AnimationStateEvent.TransitionFinish


}

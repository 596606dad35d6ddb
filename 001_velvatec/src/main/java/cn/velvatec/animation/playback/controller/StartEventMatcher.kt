/*
 * Event matcher that restricts a state-machine transition to Start playback state events,
 * reporting Start as its event class and testing incoming events by type.
 */
package cn.velvatec.animation.playback.controller

import kotlin.reflect.KClass
import ru.nsk.kstatemachine.event.Event
import ru.nsk.kstatemachine.event.EventMatcher

class StartEventMatcher : EventMatcher<AnimationPlaybackInstance.AnimationStateEvent.Start> {
    override val eventClass: KClass<AnimationPlaybackInstance.AnimationStateEvent.Start>
        get() = AnimationPlaybackInstance.AnimationStateEvent.Start::class

    override suspend fun match(value: Event): Boolean = value is AnimationPlaybackInstance.AnimationStateEvent.Start
}

/*
 * Event matcher that accepts only Stop playback state events, using the same type check as
 * StopEventMatcher, for a transition's trigger.
 */
package cn.velvatec.animation.playback.controller

import kotlin.reflect.KClass
import ru.nsk.kstatemachine.event.Event
import ru.nsk.kstatemachine.event.EventMatcher

class SecondStopEventMatcher : EventMatcher<AnimationPlaybackInstance.AnimationStateEvent.Stop> {
    override val eventClass: KClass<AnimationPlaybackInstance.AnimationStateEvent.Stop>
        get() = AnimationPlaybackInstance.AnimationStateEvent.Stop::class

    /**
     * An is check, so subtypes of Stop also match.
     */
    override suspend fun match(value: Event): Boolean = value is AnimationPlaybackInstance.AnimationStateEvent.Stop

}

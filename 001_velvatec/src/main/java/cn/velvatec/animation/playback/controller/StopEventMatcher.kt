/*
 * Event matcher that lets a transition fire only on Stop playback state events, naming Stop as its
 * event class and confirming each incoming event by type.
 */
package cn.velvatec.animation.playback.controller

import kotlin.reflect.KClass
import ru.nsk.kstatemachine.event.Event
import ru.nsk.kstatemachine.event.EventMatcher

class StopEventMatcher : EventMatcher<AnimationPlaybackInstance.AnimationStateEvent.Stop> {
    override val eventClass: KClass<AnimationPlaybackInstance.AnimationStateEvent.Stop>
        get() = AnimationPlaybackInstance.AnimationStateEvent.Stop::class

    override suspend fun match(value: Event): Boolean = value is AnimationPlaybackInstance.AnimationStateEvent.Stop

}

/*
 * Event matcher that lets a state-machine transition accept only the playback instance's Finish
 * state events, checked by type when matching.
 */
package cn.velvatec.animation.playback.controller

import kotlin.reflect.KClass
import ru.nsk.kstatemachine.event.Event
import ru.nsk.kstatemachine.event.EventMatcher

class FinishEventMatcher : EventMatcher<AnimationPlaybackInstance.AnimationStateEvent.Finish> {
    override val eventClass: KClass<AnimationPlaybackInstance.AnimationStateEvent.Finish>
        get() = AnimationPlaybackInstance.AnimationStateEvent.Finish::class

    /**
     * An is check, so any subtype of Finish also matches.
     */
    override suspend fun match(value: Event): Boolean = value is AnimationPlaybackInstance.AnimationStateEvent.Finish

}

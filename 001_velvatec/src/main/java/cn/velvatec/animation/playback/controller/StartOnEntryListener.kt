/*
 * State listener that opens a playback lifecycle on entry. It sets the transition tick to the
 * instance's in-transition tick, zeroes the weight, records the game tick and logs entry, then
 * sends Start to the instance's handlers.
 */
package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.playback.data.AnimationPlaybackEvent
import ru.nsk.kstatemachine.state.IState
import ru.nsk.kstatemachine.transition.TransitionParams

class StartOnEntryListener(
    private val state: IState,
    private val once: Boolean,
    private val instance: AnimationPlaybackInstance,
) : IState.Listener {

    override suspend fun onEntry(transitionParams: TransitionParams<*>) {
        instance.transitionTick = instance.inTransitionTick
        instance.currentWeight = 0f
        // 进入新的生命周期，标记为尚未达到完整权重
        instance.hasBeenFullWeight = false
        // Stored here and cleared to null by ResetOnEntryListener on its entry.
        instance.lifecycleEnterGameTick = instance.currentLifecycleGameTick()
        instance.logLifecycleTime("enter", null)

        val start = AnimationPlaybackEvent.Start
        instance.eventHandlers[start::class]?.forEach { handler ->
            (handler as ((AnimationPlaybackInstance, AnimationPlaybackEvent) -> Unit)).invoke(instance, start)
        }

        // With once set, it detaches after the first entry.
        if (once) {
            state.removeListener(this)
        }
    }
}

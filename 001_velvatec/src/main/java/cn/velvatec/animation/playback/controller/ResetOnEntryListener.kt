/*
 * State listener that, on entry, clears the instance's full-weight flag and lifecycle enter tick,
 * then calls refresh. With once set, it removes itself after the first entry.
 */
package cn.velvatec.animation.playback.controller

import ru.nsk.kstatemachine.state.IState
import ru.nsk.kstatemachine.transition.TransitionParams

class ResetOnEntryListener(
    private val state: IState,
    private val once: Boolean,
    private val instance: AnimationPlaybackInstance,
) : IState.Listener {
    override suspend fun onEntry(transitionParams: TransitionParams<*>) {
        instance.hasBeenFullWeight = false
        instance.lifecycleEnterGameTick = null
        instance.refresh()
        if (once) {
            state.removeListener(this)
        }
    }
}

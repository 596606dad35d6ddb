/*
 * Builds a four-state lifecycle machine (idle, enter, work, exit) whose entry listeners and
 * per-transition listeners act on the given playback instance. Start leaves idle, TransitionFinish
 * advances enter and exit, and Stop or Finish lead to exit.
 */
package cn.velvatec.animation.playback.controller

import ru.nsk.kstatemachine.state.initialState
import ru.nsk.kstatemachine.state.state
import ru.nsk.kstatemachine.state.transition
import ru.nsk.kstatemachine.statemachine.BuildingStateMachine

internal suspend fun BuildingStateMachine.buildLifecycleStateMachine(instance: AnimationPlaybackInstance) {
    val idle = initialState("idle")
    val enter = state("enter")
    val work = state("work")
    val exit = state("exit")

    idle.addListener(ResetOnEntryListener(idle, once = false, instance = instance))
    idle.transition<AnimationPlaybackInstance.AnimationStateEvent.Start> { targetState = enter }

    enter.addListener(StartOnEntryListener(enter, once = false, instance = instance))
    // Stop during enter goes straight to exit without passing through work;
    // InterruptedTransitionListener runs for this path only.
    enter.transition<AnimationPlaybackInstance.AnimationStateEvent.Stop> {
        targetState = exit
        listeners.add(InterruptedTransitionListener(instance))
    }
    // TransitionFinish is also handled in exit, where it returns to idle, so its target depends on
    // the current state.
    enter.transition<AnimationPlaybackInstance.AnimationStateEvent.TransitionFinish> {
        targetState = work
    }

    // Stop from work uses a different listener than Stop from enter, so the two interruption
    // points stay distinguishable.
    work.transition<AnimationPlaybackInstance.AnimationStateEvent.Stop> {
        targetState = exit
        listeners.add(SecondInterruptedTransitionListener(instance))
    }
    // Finish is handled only in work, making CompletedTransitionListener the sole completion path.
    work.transition<AnimationPlaybackInstance.AnimationStateEvent.Finish> {
        targetState = exit
        listeners.add(CompletedTransitionListener(instance))
    }

    exit.addListener(FinishOnEntryListener(exit, once = false, instance = instance))
    exit.transition<AnimationPlaybackInstance.AnimationStateEvent.TransitionFinish> {
        targetState = idle
    }
}

/*
 * State listener that ends a playback lifecycle on entry. It removes the instance from the camera
 * playback registry, resets its transition tick, logs the exit reason and sends End to the
 * instance's handlers. Finish defers End to the level's task queue, while other events send it at
 * once.
 */
package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.camera.CameraPlaybackRegistry
import cn.velvatec.animation.playback.data.AnimationPlaybackEvent
import cn.velvatec.physics.level.PhysicsTaskQueue
import net.minecraft.world.level.Level
import ru.nsk.kstatemachine.state.IState
import ru.nsk.kstatemachine.transition.TransitionParams

class FinishOnEntryListener(
    private val state: IState,
    private val once: Boolean,
    private val instance: AnimationPlaybackInstance,
) : IState.Listener {

    override suspend fun onEntry(transitionParams: TransitionParams<*>) {
        CameraPlaybackRegistry.remove(instance)
        instance.transitionTick = 0

        // Only a non-Finish exit, such as Stop, zeroes the weight immediately; a Finish keeps its
        // current weight.
        if (transitionParams.event !is AnimationPlaybackInstance.AnimationStateEvent.Finish) {
            instance.currentWeight = 0f
        }
        // For example, a Stop event logs the reason stop, and any event that is neither Finish nor
        // Stop logs transition.
        val reason = when (transitionParams.event) {
            is AnimationPlaybackInstance.AnimationStateEvent.Finish -> "finish"
            is AnimationPlaybackInstance.AnimationStateEvent.Stop -> "stop"
            else -> "transition"
        }
        instance.logLifecycleTime("exit", reason)

        if (transitionParams.event is AnimationPlaybackInstance.AnimationStateEvent.Finish) {
            // 正常结束时，End 事件交由关卡的任务队列执行
            val animLevel: Level? = instance.holder.animLevel
            // With no level, a Finish exit sends no End event at all.
            if (animLevel != null) {
                (animLevel as PhysicsTaskQueue).submitImmediateTask {
                    val end = AnimationPlaybackEvent.End
                    instance.eventHandlers[end::class]?.forEach { handler ->
                        (handler as ((AnimationPlaybackInstance, AnimationPlaybackEvent) -> Unit)).invoke(instance, end)
                    }
                }
            }
        } else {
            // 其他情况直接触发 End 事件
            val end = AnimationPlaybackEvent.End
            instance.eventHandlers[end::class]?.forEach { handler ->
                (handler as ((AnimationPlaybackInstance, AnimationPlaybackEvent) -> Unit)).invoke(instance, end)
            }
        }

        // Removing itself after the first entry makes the listener one-shot.
        if (once) {
            state.removeListener(this)
        }
    }
}

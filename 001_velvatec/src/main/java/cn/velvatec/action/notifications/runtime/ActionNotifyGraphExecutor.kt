package cn.velvatec.action.notifications.runtime

import cn.velvatec.action.runtime.playback.ActionPlaybackEvent

/**
 * Runs the notify graphs of an action's windows. Frames of one playback step are executed in
 * order and then completed as a batch.
 */
interface ActionNotifyGraphExecutor {
    fun execute(frame: ActionNotifyGraphFrame)

    /**
     * The optional hooks do nothing by default, so an executor only has to implement execute.
     */
    fun onPlaybackEvent(event: ActionPlaybackEvent) {}

    fun discard(preparation: ActionNotifyGraphPreparation) {}

    fun completeBatch() {}

    companion object {
        /** Runs nothing. */
        val NONE: ActionNotifyGraphExecutor = object : ActionNotifyGraphExecutor {
            // Drops every frame.
            override fun execute(frame: ActionNotifyGraphFrame) {}
        }
    }
}

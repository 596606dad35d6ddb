package cn.velvatec.action.notifications.runtime

/**
 * Runs the graph of a marker that playback has passed.
 */
fun interface ActionMarkerGraphExecutor {
    fun execute(frame: ActionMarkerGraphFrame)

    companion object {
        /** Runs nothing. */
        val NONE: ActionMarkerGraphExecutor = ActionMarkerGraphExecutor {}
    }
}

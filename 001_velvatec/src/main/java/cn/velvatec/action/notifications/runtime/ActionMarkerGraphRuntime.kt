package cn.velvatec.action.notifications.runtime

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.runtime.playback.ActionMarkerEvent
import cn.velvatec.action.runtime.playback.ActionRuntimeEvent
import java.util.UUID

/**
 * Runs the graph of every marker a playback step passed, once per pass, under a fresh execution id.
 */
class ActionMarkerGraphRuntime(
    private val executor: ActionMarkerGraphExecutor = ActionMarkerGraphExecutor.NONE,
) {
    private var stopped = false

    fun consume(action: ActionAsset, events: List<ActionRuntimeEvent>) {
        // Events are dropped while stopped, not queued; resume does not replay them.
        if (stopped) return
        // Other event kinds are ignored. Marker events run in list order, each under its own id.
        events.filterIsInstance<ActionMarkerEvent>().forEach { event ->
            executor.execute(ActionMarkerGraphFrame(action, event.marker, UUID.randomUUID(), event.time, event.cycle))
        }
    }

    fun stop() {
        stopped = true
    }

    fun resume() {
        stopped = false
    }
}

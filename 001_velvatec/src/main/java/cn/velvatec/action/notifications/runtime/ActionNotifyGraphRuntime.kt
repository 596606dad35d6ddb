package cn.velvatec.action.notifications.runtime

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.runtime.playback.ActionPlaybackEvent
import cn.velvatec.action.runtime.playback.ActionRuntimeEvent
import cn.velvatec.action.runtime.playback.ActionWindowEvent
import cn.velvatec.action.runtime.playback.ActionWindowPhase
import java.util.UUID

/**
 * Turns the window events of a playback step into notify graph frames for its executor: each pass
 * through a window runs under one execution id, from ENTER through its UPDATEs to EXIT. Returns the
 * windows whose graphs asked to be closed early.
 */
class ActionNotifyGraphRuntime(
    private val executor: ActionNotifyGraphExecutor = ActionNotifyGraphExecutor.NONE,
) {
    /**
     * lastTime is the time of the pass's latest frame; the next frame's delta is measured from it.
     */
    private class WindowPass(val executionId: UUID, val enteredAt: Double, var lastTime: Double)

    private val passes = linkedMapOf<UUID, WindowPass>()
    private var stopped = false

    /** Runs the frames of one step in order, then completes the batch. */
    fun consume(action: ActionAsset, events: List<ActionRuntimeEvent>): Set<UUID> {
        val closeRequests = linkedSetOf<UUID>()
        for (event in events) {
            when (event) {
                is ActionPlaybackEvent -> if (!stopped) executor.onPlaybackEvent(event)
                is ActionWindowEvent -> frameOf(action, event)?.let { frame ->
                    if (!stopped) executor.execute(frame)
                    // A close request on the EXIT frame is not reported, since that pass is
                    // already ending.
                    if (frame.control.closeRequested && event.phase != ActionWindowPhase.EXIT) {
                        closeRequests += event.window.id
                    }
                }
                else -> Unit
            }
        }
        // The batch is completed even when the step had no events.
        if (!stopped) executor.completeBatch()
        return closeRequests
    }

    private fun frameOf(action: ActionAsset, event: ActionWindowEvent): ActionNotifyGraphFrame? {
        val window = event.window
        val pass = when (event.phase) {
            // ENTER always opens a new pass with a fresh execution id, replacing any pass still
            // open for the same window.
            ActionWindowPhase.ENTER -> WindowPass(UUID.randomUUID(), event.time, event.time).also { passes[window.id] = it }
            // An EXIT or UPDATE with no open pass, for instance after clear(), yields no frame and
            // so runs nothing.
            ActionWindowPhase.EXIT -> passes.remove(window.id) ?: return null
            else -> passes[window.id] ?: return null
        }
        // Last frame at 1.0 and this event at 1.25 give a delta of 0.25; a time that went back, as
        // after a wrap, gives 0.
        val delta = if (event.phase == ActionWindowPhase.ENTER) 0.0 else (event.time - pass.lastTime).coerceAtLeast(0.0)
        pass.lastTime = event.time
        // A window from 1.0 to 2.0 at time 1.5 gives elapsed 0.5 and progress 0.5; a window with
        // no positive length reports progress 1.0.
        val duration = window.endTime - window.startTime
        val elapsed = (event.time - window.startTime).coerceAtLeast(0.0)
        return ActionNotifyGraphFrame(
            action = action,
            window = window,
            windowExecutionId = pass.executionId,
            phase = when (event.phase) {
                ActionWindowPhase.ENTER -> ActionNotifyGraphPhase.ENTER
                ActionWindowPhase.EXIT -> ActionNotifyGraphPhase.EXIT
                else -> ActionNotifyGraphPhase.UPDATE
            },
            animationTime = event.time,
            animationDelta = delta,
            windowElapsed = elapsed,
            windowProgress = if (duration > 0.0) (elapsed / duration).coerceIn(0.0, 1.0) else 1.0,
            cycle = event.cycle,
            exitReason = event.exitReason,
        )
    }

    /** Stops running graphs; passes are still tracked so that a resume continues them. */
    fun stop() {
        // Frames are still built while stopped, so passes keep their ids and times and a resume
        // carries on without a new ENTER.
        stopped = true
    }

    fun resume() {
        stopped = false
    }

    /** Drops every open pass, as after an interrupt. */
    fun clear() {
        passes.clear()
    }

    fun snapshot(): ActionNotifyGraphRuntimeSnapshot =
        ActionNotifyGraphRuntimeSnapshot(passes.keys.toSet(), passes.size)
}

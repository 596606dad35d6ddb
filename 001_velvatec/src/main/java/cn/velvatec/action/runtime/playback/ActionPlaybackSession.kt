/*
 * Drives one action's playback over its animation timeline and turns every state change into
 * runtime events. Each call changes the cursor, cycle, status and open windows held by the session
 * and collects the resulting window, marker and playback events in order. It then passes them
 * through publish, which feeds the notify, marker and window-effect runtimes and returns them in a
 * step with a fresh snapshot. play() must come first from READY; advanceAuthoredTime then moves
 * the cursor in hops between window boundaries, section redirects and the animation end.
 * Synchronization methods adjust state from outside without replaying the skipped range.
 */
package cn.velvatec.action.runtime.playback

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionAssetValidator
import cn.velvatec.action.asset.ActionMarker
import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.notifications.runtime.ActionMarkerGraphRuntime
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphRuntime
import cn.velvatec.action.notifications.runtime.ActionWindowEffectExecutor
import cn.velvatec.action.notifications.runtime.ActionWindowTracker
import cn.velvatec.action.runtime.timeline.ActionAnimationSequence
import cn.velvatec.action.runtime.timeline.ActionSectionFlow
import java.util.UUID
import kotlin.math.abs

/**
 * Tolerance in timeline seconds for treating two times as equal: markers at an entry point,
 * reaching a boundary or the end, and whether a synchronized cursor differs.
 */
private const val SECTION_ENTRY_STOP_EPSILON = 1.0e-6

/**
 * One run of an action: its cursor on the animation timeline, its status and play rate, the windows
 * open at the cursor and the section flow that redirects it. Every change returns the step it
 * produced; the step's window and marker events are handed to the notify, marker and window-effect
 * runtimes before it is returned.
 */
class ActionPlaybackSession(
    val asset: ActionAsset,
    val animationLength: Double,
    private val mode: ActionPlaybackMode = ActionPlaybackMode.ONCE,
    initialPlayRate: Double = 1.0,
    initialSectionName: String? = null,
    validator: ActionAssetValidator = ActionAssetValidator(),
    private val notifyGraphRuntime: ActionNotifyGraphRuntime = ActionNotifyGraphRuntime(),
    private val markerGraphRuntime: ActionMarkerGraphRuntime = ActionMarkerGraphRuntime(),
    private val windowEffectExecutor: ActionWindowEffectExecutor = ActionWindowEffectExecutor.NONE,
    animationSequence: ActionAnimationSequence? = null,
) {
    private val windows = ActionWindowTracker(asset.windows)
    private val sections = ActionSectionFlow(asset.markers, animationSequence)
    /**
     * Non-section markers, sorted by time, then track index, then id text, so markers sharing a
     * time are emitted in the same order every run.
     */
    private val passableMarkers = asset.markers
        .filterNot(ActionSectionMarkers::isSection)
        .sortedWith(compareBy<ActionMarker> { it.time }.thenBy { it.trackIndex }.thenBy { it.id.toString() })
    /**
     * Time of the initial section when one is named, else 0.0; the constructor and play() put the
     * cursor here.
     */
    private val startPosition: Double
    private var status = ActionPlaybackStatus.READY
    private var position = 0.0
    /**
     * cycle rises on every seek, jump and loop wrap and tags each event, so events after the
     * cursor goes back differ from earlier ones; loopCycle counts loop wraps only.
     */
    private var cycle = 0L
    private var loopCycle = 0L
    private var playRate = initialPlayRate
    /**
     * While set, publish still returns events but hands none to the runtimes.
     */
    private var notificationsStopped = false
    private var dispatchRequest: ActionDispatchRequest? = null

    init {
        require(animationLength > 0.0) { "动画长度必须大于 0。" }
        val validation = validator.validate(asset = asset, animationLength = animationLength)
        require(validation.valid) { validation.errors.joinToString("；") }
        // A blank section name counts as none; an unknown name fails the constructor.
        startPosition = initialSectionName?.takeIf { it.isNotBlank() }?.let { name ->
            requireNotNull(sections.timeByName(name)) { "未知的 section：$name" }
        } ?: 0.0
        position = startPosition
    }

    fun snapshot(): ActionPlaybackSnapshot = ActionPlaybackSnapshot(
        status = status,
        position = position,
        cycle = cycle,
        loopCycle = loopCycle,
        playRate = playRate,
        mode = mode,
        animationLength = animationLength,
        activeWindowIds = windows.activeWindowIds(),
    )

    fun currentSectionName(): String? = sections.sectionNameAt(position)

    fun sectionTimesByName(): Map<String, Double> = sections.timesByName()

    /** Keeps the dispatch request that started this session, so later requests can be matched to it. */
    fun bindDispatchContext(request: ActionDispatchRequest) {
        dispatchRequest = request
    }

    /**
     * False when no request is bound or its id is blank; only the argument is trimmed, so a bound
     * id a1 matches the argument " a1 ".
     */
    fun matchesDispatchRequest(requestId: String): Boolean =
        dispatchRequest?.requestId?.let { it.isNotBlank() && it == requestId.trim() } == true

    /**
     * Starts playback at the starting section. [beforeStart] runs once the session is PLAYING and
     * before any event is handed on, so a failure there leaves no notify graph started.
     */
    fun play(beforeStart: () -> Unit = {}): ActionPlaybackStep {
        check(status == ActionPlaybackStatus.READY) { "Action 已开始播放。" }
        status = ActionPlaybackStatus.PLAYING
        position = startPosition
        beforeStart()
        val events = mutableListOf<ActionRuntimeEvent>(ActionPlaybackEvent(ActionPlaybackSignal.STARTED, position, cycle))
        events += windows.begin(position, cycle)
        // Markers exactly at the start are emitted here because moveTo only takes markers after
        // its starting time.
        passableMarkers.filter { abs(it.time - position) <= SECTION_ENTRY_STOP_EPSILON }
            .mapTo(events) { ActionMarkerEvent(it, it.time, cycle) }
        // A start within epsilon of the end completes in the same step.
        if (animationLength - position <= SECTION_ENTRY_STOP_EPSILON) events += finish(animationLength)
        return publish(events, emptyList())
    }

    /**
     * Plays again from [targetTime]: windows open at the old cursor exit, the cursor moves and
     * playback resumes. Returns false for a time outside the animation or a session that was
     * interrupted.
     */
    fun play(targetTime: Double): Boolean {
        // Any status but INTERRUPTED is accepted, COMPLETED included, so a finished session can
        // play again; the step is published but not returned.
        if (status == ActionPlaybackStatus.INTERRUPTED || !targetTime.isFinite() ||
            targetTime < 0.0 || targetTime > animationLength
        ) return false
        val events = mutableListOf<ActionRuntimeEvent>()
        events += windows.closeAll(position, cycle, ActionWindowExitReason.SEEK)
        position = targetTime
        // A new cycle, so events after the seek carry a cycle distinct from those before it.
        cycle += 1
        status = ActionPlaybackStatus.PLAYING
        events += ActionPlaybackEvent(ActionPlaybackSignal.STARTED, position, cycle)
        events += windows.begin(position, cycle)
        publish(events, emptyList())
        return true
    }

    fun pause(): ActionPlaybackStep {
        // Outside PLAYING this is a step with no events, and nothing is published.
        if (status != ActionPlaybackStatus.PLAYING) return ActionPlaybackStep(snapshot())
        status = ActionPlaybackStatus.PAUSED
        return publish(listOf(ActionPlaybackEvent(ActionPlaybackSignal.PAUSED, position, cycle)), emptyList())
    }

    fun unpause(): ActionPlaybackStep {
        if (status != ActionPlaybackStatus.PAUSED) return ActionPlaybackStep(snapshot())
        status = ActionPlaybackStatus.PLAYING
        return publish(listOf(ActionPlaybackEvent(ActionPlaybackSignal.RESUMED, position, cycle)), emptyList())
    }

    fun setPlayRate(playRate: Double): ActionPlaybackStep {
        require(playRate.isFinite() && playRate > 0.0) { "播放速度必须大于 0。" }
        this.playRate = playRate
        // A rate change emits no event; it takes effect in the next advanceAuthoredTime.
        return ActionPlaybackStep(snapshot())
    }

    /**
     * Moves the cursor by [authoredSeconds] times the play rate, following section redirects,
     * wrapping in LOOP mode and completing at the end in ONCE mode.
     */
    fun advanceAuthoredTime(authoredSeconds: Double): ActionPlaybackStep {
        if (status != ActionPlaybackStatus.PLAYING || authoredSeconds <= 0.0) return ActionPlaybackStep(snapshot())
        val events = mutableListOf<ActionRuntimeEvent>()
        val ranges = mutableListOf<ActionPlaybackRange>()
        // Budget in timeline seconds: 0.5 authored seconds at rate 2.0 covers 1.0 of the
        // animation.
        var remaining = authoredSeconds * playRate
        // finish sets COMPLETED, which ends the loop even with budget left; the leftover is
        // dropped.
        while (remaining > 0.0 && status == ActionPlaybackStatus.PLAYING) {
            // Only a transition that redirects or ends the action stops the hop; plain section
            // crossings pass through moveTo.
            val redirect = sections.nextTransition(position, animationLength)
                ?.takeIf { it.redirected || it.endsAction }
            val boundary = redirect?.boundaryTime ?: animationLength
            // Example: cursor 1.0, boundary 1.5, budget 1.0 gives target 1.5 and leaves 0.5 for
            // after the redirect.
            val target = minOf(boundary, position + remaining)
            remaining -= target - position
            moveTo(target, events, ranges)
            // Stopping short of the boundary means the budget is spent; reaching it within epsilon
            // falls through to the redirect, wrap or end.
            if (target < boundary - SECTION_ENTRY_STOP_EPSILON) break
            when {
                // Branch order matters: a non-ending redirect jumps even in LOOP mode, and an
                // ending redirect completes even in LOOP mode.
                redirect != null && !redirect.endsAction -> jumpCursor(redirect.targetTime, ActionWindowExitReason.ACTION_JUMP, events)
                mode == ActionPlaybackMode.LOOP && redirect == null -> {
                    events += windows.closeAll(position, cycle, ActionWindowExitReason.LOOP_BOUNDARY)
                    position = 0.0
                    cycle += 1
                    loopCycle += 1
                    events += ActionPlaybackEvent(ActionPlaybackSignal.LOOPED, position, cycle)
                    events += windows.begin(position, cycle)
                    // Markers at 0.0 are emitted here since the next moveTo starts after them.
                    passableMarkers.filter { abs(it.time - position) <= SECTION_ENTRY_STOP_EPSILON }
                        .mapTo(events) { ActionMarkerEvent(it, it.time, cycle) }
                }
                else -> events += finish(position)
            }
        }
        return publish(events, ranges)
    }

    /** A jump inside the action is allowed while it runs and the target lies on its timeline. */
    fun authorizeJump(targetTime: Double): Boolean =
        (status == ActionPlaybackStatus.PLAYING || status == ActionPlaybackStatus.PAUSED) &&
            targetTime.isFinite() && targetTime >= 0.0 && targetTime <= animationLength

    fun jumpWithinAction(targetTime: Double): ActionPlaybackStep {
        // Unlike play(targetTime), an invalid target throws instead of returning false.
        require(authorizeJump(targetTime)) { "跳转目标无效。" }
        val events = mutableListOf<ActionRuntimeEvent>()
        jumpCursor(targetTime, ActionWindowExitReason.ACTION_JUMP, events)
        return publish(events, emptyList())
    }

    /** Closes one window early, as its owner on the other side already did. */
    fun synchronizeWindowClose(windowId: UUID, animationTime: Double, cycle: Long): ActionPlaybackStep? {
        // Requests for another cycle are stale and return null, as do inactive windows.
        if (cycle != this.cycle || !windows.isActive(windowId)) return null
        val event = windows.close(windowId, animationTime, cycle, ActionWindowExitReason.GRAPH_REQUEST) ?: return null
        return publish(listOf(event), emptyList())
    }

    /**
     * Puts the cursor where the authoritative side has it, without running the skipped range's
     * notifications. A finished session is moved back only when [allowTerminalReset] is set.
     */
    fun synchronizeVisualCursor(
        synchronizedPosition: Double,
        synchronizedCycle: Long,
        synchronizedStatus: ActionPlaybackStatus,
        synchronizedPlayRate: Double,
        loopCycle: Long = synchronizedCycle,
        allowTerminalReset: Boolean = false,
    ): ActionPlaybackSnapshot {
        val terminal = status == ActionPlaybackStatus.COMPLETED || status == ActionPlaybackStatus.INTERRUPTED
        if (terminal && !allowTerminalReset) return snapshot()
        // Same cycle and a cursor within epsilon leave windows untouched; otherwise they are
        // rebuilt at the new cursor and the begin events are dropped, so no notification runs.
        if (synchronizedCycle != cycle || abs(synchronizedPosition - position) > SECTION_ENTRY_STOP_EPSILON) {
            windows.clear()
            // Out-of-range positions are clamped, e.g. 7.2 on a 5.0 animation becomes 5.0.
            position = synchronizedPosition.coerceIn(0.0, animationLength)
            cycle = synchronizedCycle
            windows.begin(position, cycle)
        }
        this.loopCycle = loopCycle
        status = synchronizedStatus
        // A non-finite or non-positive rate is ignored and the old rate kept, unlike setPlayRate,
        // which throws.
        if (synchronizedPlayRate.isFinite() && synchronizedPlayRate > 0.0) playRate = synchronizedPlayRate
        return snapshot()
    }

    fun stopNotifications(): ActionPlaybackStep {
        // Events produced while stopped are not replayed by resumeNotifications.
        notificationsStopped = true
        notifyGraphRuntime.stop()
        markerGraphRuntime.stop()
        return ActionPlaybackStep(snapshot())
    }

    fun resumeNotifications(): ActionPlaybackStep {
        notificationsStopped = false
        notifyGraphRuntime.resume()
        markerGraphRuntime.resume()
        return ActionPlaybackStep(snapshot())
    }

    /** Ends the session where it stands; open windows exit as interrupted. */
    fun interrupt(): ActionPlaybackStep {
        if (status == ActionPlaybackStatus.COMPLETED || status == ActionPlaybackStatus.INTERRUPTED) {
            return ActionPlaybackStep(snapshot())
        }
        val events = mutableListOf<ActionRuntimeEvent>()
        events += windows.closeAll(position, cycle, ActionWindowExitReason.INTERRUPT)
        status = ActionPlaybackStatus.INTERRUPTED
        events += ActionPlaybackEvent(ActionPlaybackSignal.INTERRUPTED, position, cycle)
        // Publishing before clear lets the notify graph see the window exits and the INTERRUPTED
        // event first.
        val step = publish(events, emptyList())
        notifyGraphRuntime.clear()
        return step
    }

    private fun moveTo(target: Double, events: MutableList<ActionRuntimeEvent>, ranges: MutableList<ActionPlaybackRange>) {
        // Backward or zero moves do nothing; jumps and loop wraps set the cursor directly instead.
        if (target <= position) return
        val from = position
        var cursor = from
        // Each window boundary in range splits the move: active windows advance up to it, then the
        // boundary is applied.
        for (boundary in windows.boundaries(from, target)) {
            events += windows.advanceActive(cursor, boundary.time, cycle)
            cursor = maxOf(cursor, boundary.time)
            windows.apply(boundary, cycle)?.let(events::add)
        }
        events += windows.advanceActive(cursor, target, cycle)
        // Half-open span (from, target]: moving 1.0 to 2.0 skips a marker at 1.0, already emitted
        // on entry, and includes one at 2.0.
        passableMarkers.filter { it.time > from + SECTION_ENTRY_STOP_EPSILON && it.time <= target + SECTION_ENTRY_STOP_EPSILON }
            .mapTo(events) { ActionMarkerEvent(it, it.time, cycle) }
        // Each hop adds one range, so a redirect or wrap splits one advance into several.
        ranges += ActionPlaybackRange(from, target, cycle)
        position = target
    }

    private fun jumpCursor(targetTime: Double, reason: ActionWindowExitReason, events: MutableList<ActionRuntimeEvent>) {
        events += windows.closeAll(position, cycle, reason)
        position = targetTime
        // A jump back starts a new cycle, so windows may open again.
        cycle += 1
        events += ActionPlaybackEvent(ActionPlaybackSignal.JUMPED, position, cycle)
        events += windows.begin(position, cycle)
    }

    private fun finish(time: Double): List<ActionRuntimeEvent> {
        // Windows exit as NATURAL at the given time: the animation length, or the boundary at an
        // ending redirect.
        val events = windows.closeAll(time, cycle, ActionWindowExitReason.NATURAL)
        status = ActionPlaybackStatus.COMPLETED
        return events + ActionPlaybackEvent(ActionPlaybackSignal.COMPLETED, time, cycle)
    }

    /** Hands the events on; windows whose notify graph asked to close exit in the same step. */
    private fun publish(events: List<ActionRuntimeEvent>, ranges: List<ActionPlaybackRange>): ActionPlaybackStep {
        val all = events.toMutableList()
        if (!notificationsStopped) {
            // Notify and marker runtimes see only the incoming events; graph-requested closes
            // happen at the current cursor and cycle, and their exits go back to the notify
            // runtime alone.
            val closeRequests = notifyGraphRuntime.consume(asset, events)
            markerGraphRuntime.consume(asset, events)
            val closed = closeRequests.mapNotNull { windows.close(it, position, cycle, ActionWindowExitReason.GRAPH_REQUEST) }
            if (closed.isNotEmpty()) {
                notifyGraphRuntime.consume(asset, closed)
                all += closed
            }
            // The window-effect executor gets everything, graph-requested exits included.
            windowEffectExecutor.consume(asset, all)
        }
        // The step carries all events even when notifications are stopped.
        return ActionPlaybackStep(snapshot(), all, ranges)
    }
}

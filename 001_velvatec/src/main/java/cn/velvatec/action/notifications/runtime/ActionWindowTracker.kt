/*
 * Tracks which timed windows are open as playback time moves, turning each change into ENTER,
 * UPDATE or EXIT events. All methods share the activeById map. begin opens the windows that cover
 * a start time. boundaries lists the start and end crossings inside a span. apply then consumes
 * those crossings one at a time. advanceActive reports the windows still open over the span, and
 * close, closeAll and clear end windows early.
 */
package cn.velvatec.action.notifications.runtime

import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.runtime.playback.ActionWindowEvent
import cn.velvatec.action.runtime.playback.ActionWindowExitReason
import cn.velvatec.action.runtime.playback.ActionWindowPhase
import java.util.UUID

/** Owns overlap state so every cycle transition emits ENTER/UPDATE/EXIT consistently. */
internal class ActionWindowTracker(windows: List<ActionWindow>) {
    /**
     * Sorted once, so the begin and boundaries scans run in track, start and id order.
     */
    private val orderedWindows = windows.sortedWith(WINDOW_ORDER)
    /**
     * Keyed by window id, so a window can be open at most once.
     */
    private val activeById = linkedMapOf<UUID, ActionWindow>()

    fun activeWindows(): List<ActionWindow> = activeById.values.sortedWith(WINDOW_ORDER)

    /**
     * Returns a copy, so later enters and exits do not change a set the caller already holds.
     */
    fun activeWindowIds(): Set<UUID> = activeById.keys.toSet()

    fun activeWindowTypeIds(): Set<String> = activeById.values.mapTo(linkedSetOf()) { it.typeId }

    fun isActive(windowId: UUID): Boolean = activeById.containsKey(windowId)

    fun isTypeActive(typeId: String): Boolean = activeById.values.any { it.typeId == typeId }

    /**
     * Covers half-open [start, end) with tolerance: at time 2.0, a window from 0.0 to 2.0 is left
     * out. putIfAbsent drops windows that are already open, so a repeat call emits no second
     * ENTER.
     */
    internal fun begin(time: Double, cycle: Long): List<ActionWindowEvent> =
        orderedWindows
            .filter { it.startTime <= time + TIME_EPSILON && it.endTime > time + TIME_EPSILON }
            .filter { activeById.putIfAbsent(it.id, it) == null }
            .map { ActionWindowEvent(it, ActionWindowPhase.ENTER, time, cycle) }

    internal fun boundaries(from: Double, to: Double): List<ActionWindowBoundary> =
        buildList {
            for (window in orderedWindows) {
                // Crossings use the span (from, to]: for from 1.0 and to 2.0, an end at 2.0 counts
                // and an end at 1.0 does not.
                if (window.endTime > from + TIME_EPSILON && window.endTime <= to + TIME_EPSILON) {
                    add(ActionWindowBoundary(window.endTime, ActionWindowBoundaryKind.EXIT, window))
                }
                if (window.startTime > from + TIME_EPSILON && window.startTime <= to + TIME_EPSILON) {
                    add(ActionWindowBoundary(window.startTime, ActionWindowBoundaryKind.ENTER, window))
                }
            }
        }.sortedWith(
            compareBy<ActionWindowBoundary> { it.time }
                .thenBy { it.kind.order }
                .thenBy { it.window.trackIndex }
                .thenBy { it.window.id.toString() },
        )

    internal fun advanceActive(from: Double, to: Double, cycle: Long): List<ActionWindowEvent> {
        // A span of zero or negative length yields no UPDATE events.
        if (to <= from + TIME_EPSILON) return emptyList()

        return activeWindows().map { window ->
            ActionWindowEvent(
                window = window,
                phase = ActionWindowPhase.UPDATE,
                time = to,
                cycle = cycle,
                intervalStart = from,
                intervalEnd = to,
            )
        }
    }

    internal fun apply(boundary: ActionWindowBoundary, cycle: Long): ActionWindowEvent? =
        when (boundary.kind) {
            ActionWindowBoundaryKind.ENTER -> when {
                // An ENTER for a window that is already open returns null instead of a duplicate
                // event.
                activeById.putIfAbsent(boundary.window.id, boundary.window) == null -> {
                    ActionWindowEvent(boundary.window, ActionWindowPhase.ENTER, boundary.time, cycle)
                }
                else -> null
            }
            // An EXIT for a window that is not open returns null.
            ActionWindowBoundaryKind.EXIT -> activeById.remove(boundary.window.id)?.let {
                ActionWindowEvent(
                    window = it,
                    phase = ActionWindowPhase.EXIT,
                    time = boundary.time,
                    cycle = cycle,
                    exitReason = ActionWindowExitReason.NATURAL,
                )
            }
        }

    internal fun closeAll(time: Double, cycle: Long, reason: ActionWindowExitReason): List<ActionWindowEvent> {
        val events = activeWindows().map {
            ActionWindowEvent(it, ActionWindowPhase.EXIT, time, cycle, exitReason = reason)
        }
        // Events are built from the sorted snapshot before the map is emptied.
        activeById.clear()
        return events
    }

    internal fun close(windowId: UUID, time: Double, cycle: Long, reason: ActionWindowExitReason): ActionWindowEvent? =
        activeById.remove(windowId)?.let {
            ActionWindowEvent(it, ActionWindowPhase.EXIT, time, cycle, exitReason = reason)
        }

    /**
     * Drops all open windows without emitting EXIT events.
     */
    internal fun clear() {
        activeById.clear()
    }

    private companion object {
        /**
         * Absorbs floating-point drift in every time comparison.
         */
        const val TIME_EPSILON = 1e-9

        /**
         * The id string breaks ties, so windows with equal track and start still sort
         * deterministically.
         */
        val WINDOW_ORDER: Comparator<ActionWindow> =
            compareBy<ActionWindow> { it.trackIndex }
                .thenBy { it.startTime }
                .thenBy { it.id.toString() }
    }
}

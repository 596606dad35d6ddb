package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.animation.asset.AnimationClip
import java.util.UUID
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

class AnimationEditorDocument {
    private var actionSegments: List<ActionAnimationSegment> = emptyList()
    private var currentAnimation: AnimationClip = AnimationClip()
    private var nodes: MutableList<AnimationEditorNotifyNode> = mutableListOf()
    private var selectedNodeGuids: MutableSet<UUID> = linkedSetOf()
    var scrubTime: Float = 0f
        private set
    var workingRangeStart: Float = 0f
        private set
    var workingRangeEnd: Float = 0f
        private set
    var playbackRangeStart: Float = 0f
        private set
    var playbackRangeEnd: Float = 0f
        private set
    var playbackMode: AnimationEditorPlaybackMode = AnimationEditorPlaybackMode.STOPPED
        private set
    var playbackSpeed: Float = 1f
        private set
    var loop: Boolean = false
        private set
    var snapToFrames: Boolean = false
        private set
    var snapToNotifies: Boolean = false
        private set
    var dirty: Boolean = false
        private set

    private var undoBaseline: EditorSnapshot? = null
    private var transactionSnapshot: EditorSnapshot? = null

    /**
     * Restores the snapshot taken when the transaction began, then puts back the caller's scrub
     * time and dirty flag, which the snapshot restore would otherwise overwrite; the baseline is
     * recaptured so the rolled-back state counts as unchanged for undo.
     */
    fun rollbackExternalWindowDrag(scrubTimeBefore: Float, dirtyBefore: Boolean) {
        val before = transactionSnapshot
        // Cancel first so the open transaction snapshot is cleared before the restore runs.
        cancelUndoTransaction()
        if (before != null) {
            restoreSnapshot(before)
        }
        scrubTime = scrubTimeBefore
        dirty = dirtyBefore
        undoBaseline = captureSnapshot()
    }

    fun moveSelected(deltaTime: Float, deltaTrack: Int) {
        val selected = selectedNodes()
        if (selected.isEmpty()) return
        var changed = false
        selected.forEach { node ->
            val oldStart = node.startTime
            val oldTrack = node.trackIndex
            val oldDuration = node.duration
            node.startTime = clampTime(node.startTime + deltaTime)
            // Action sections always stay on track 0; other nodes can move between tracks but
            // never above track 0.
            node.trackIndex = if (node.isActionSection) 0 else (node.trackIndex + deltaTrack).coerceAtLeast(0)
            if (!node.isActionSection) ensureTrack(node.trackIndex)
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                node.duration = clampNotifyStateDuration(node.startTime, node.duration)
            }
            // Only reports a change when a value really moved, so a move clamped at the edge does
            // not mark the document dirty.
            changed = changed || node.startTime != oldStart || node.trackIndex != oldTrack || node.duration != oldDuration
        }
        if (changed) markDirty()
    }

    fun alignSelectedNodesToTime(time: Float = scrubTime): Int {
        val selected = selectedNodes()
        if (selected.isEmpty()) return 0
        val target = clampTime(time)
        var changed = 0
        selected.forEach { node ->
            val oldStart = node.startTime
            val oldDuration = node.duration
            node.startTime = target
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                node.duration = clampNotifyStateDuration(node.startTime, node.duration)
            }
            if (nodeTimingChanged(node, oldStart, oldDuration)) changed++
        }
        if (changed > 0) markDirty()
        return changed
    }

    fun snapSelectedNodesToFrames(): Int {
        val selected = selectedNodes()
        if (selected.isEmpty()) return 0
        var changed = 0
        selected.forEach { node ->
            val oldStart = node.startTime
            val oldDuration = node.duration
            val nextStart = clampTime(snapToFrame(node.startTime))
            node.startTime = nextStart
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                // The end is snapped from the original start and duration, not from the already
                // snapped start, so both edges land on frames independently.
                val nextEnd = clampTime(snapToFrame(oldStart + oldDuration))
                node.duration = clampNotifyStateDuration(nextStart, nextEnd - nextStart)
            }
            if (nodeTimingChanged(node, oldStart, oldDuration)) changed++
        }
        if (changed > 0) markDirty()
        return changed
    }

    fun distributeSelectedNodesEvenly(): Int {
        val selected = selectedNodes()
            .sortedWith(compareBy<AnimationEditorNotifyNode> { it.startTime }.thenBy { it.trackIndex }.thenBy { it.name })
        if (selected.size < 3) return 0
        val first = selected.first().startTime
        val last = selected.last().startTime
        // Nodes all at nearly the same time leave nothing to spread, and dividing a zero span
        // would move nothing anyway.
        if (kotlin.math.abs(last - first) <= 0.0001f) return 0
        // The first and last nodes stay put; e.g. four nodes from 0 to 3 land the middle two at 1
        // and 2.
        val step = (last - first) / (selected.size - 1)
        var changed = 0
        selected.forEachIndexed { index, node ->
            if (index == 0 || index == selected.lastIndex) return@forEachIndexed
            val oldStart = node.startTime
            val oldDuration = node.duration
            node.startTime = clampTime(first + step * index)
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                node.duration = clampNotifyStateDuration(node.startTime, node.duration)
            }
            if (nodeTimingChanged(node, oldStart, oldDuration)) changed++
        }
        if (changed > 0) markDirty()
        return changed
    }

    fun resizeNotifyStateStart(guid: UUID, rawTime: Float): Boolean {
        val node = nodes.firstOrNull { it.guid == guid && it.nodeType == AnimationEditorNodeType.NOTIFY_STATE } ?: return false
        val oldStart = node.startTime
        val oldDuration = node.duration
        val oldEnd = node.endTime.coerceAtMost(timelineLength.coerceAtLeast(0f))
        // The new start stays at least one frame (1/30 s) before the old end, so the end is kept
        // fixed while the start moves; if the end is under one frame from zero, the start pins to
        // 0.
        val nextStart = clampTime(rawTime).coerceAtMost((oldEnd - 0.033333335f).coerceAtLeast(0f))
        node.startTime = nextStart
        // The end is held at oldEnd; e.g. oldEnd 1.0 and a drag to 0.99 gives start 0.9666667 and
        // duration 0.0333333.
        node.duration = (oldEnd - nextStart).coerceAtLeast(0.033333335f)
        if (!nodeTimingChanged(node, oldStart, oldDuration)) return false
        markDirty()
        return true
    }

    fun canRemoveCurve(name: String?): Boolean {
        // Curves backing the action's blend, root motion, head look and camera cannot be removed;
        // a null name never can.
        return name != null &&
            name != actionBlendCurveName() &&
            name != actionRootMotionCurveName() &&
            name != actionHeadLookCurveName() &&
            name != actionCameraCurveName()
    }

    fun resizeNotifyStateEnd(guid: UUID, rawTime: Float): Boolean {
        val node = nodes.firstOrNull { it.guid == guid && it.nodeType == AnimationEditorNodeType.NOTIFY_STATE } ?: return false
        val oldStart = node.startTime
        val oldDuration = node.duration
        val maxEnd = timelineLength.coerceAtLeast(0f)
        // The end is kept at least one frame past the start, but never past the timeline length,
        // so a state starting near the end can still resize.
        val nextEnd = clampTime(rawTime).coerceAtLeast((node.startTime + 0.033333335f).coerceAtMost(maxEnd))
        node.duration = (nextEnd - node.startTime).coerceAtLeast(0.033333335f)
        if (!nodeTimingChanged(node, oldStart, oldDuration)) return false
        markDirty()
        return true
    }

    fun snapTimelineTime(
        rawTime: Float,
        forceFrameSnap: Boolean = false,
        // A null tolerance falls back to the focus snapper's default radius.
        focusToleranceSeconds: Float? = null
    ): Float {
        var value = clampTime(rawTime)
        if (snapToFrames || forceFrameSnap) value = snapToFrame(value)
        // Frame snapping runs before notify snapping, so a nearby notify boundary wins over the
        // frame grid.
        if (snapToNotifies) value = snapToNearestEventBoundary(value)
        val focusTimes = timelineFocusTimes()
        value = focusToleranceSeconds
            ?.let { AnimationEditorTimelineFocusSnap.snap(value, focusTimes, it) }
            ?: AnimationEditorTimelineFocusSnap.snap(value, focusTimes)
        // Clamped again because focus snapping may return a time outside the timeline.
        return clampTime(value)
    }

    private fun timelineFocusTimes(): List<Float> {
        // The timeline's start and end, each action segment's edges and every notify start are
        // snap targets; duplicates are allowed.
        val times = mutableListOf(0f, timelineLength)
        actionSegments.forEach { segment ->
            val start = segment.startTime.toFloat()
            times += start
            times += start + actionSegmentDuration(segment)
        }
        nodes.asSequence()
            .filter { it.nodeType == AnimationEditorNodeType.NOTIFY || it.nodeType == AnimationEditorNodeType.NOTIFY_STATE }
            .mapTo(times) { it.startTime }
        return times
    }

    fun cropBefore(rawTime: Float): Boolean {
        val cut = clampTime(rawTime)
        // Cutting at 0 removes nothing, so it is reported as no change.
        if (cut <= 0f) return false
        val oldLength = currentAnimation.animationLength.coerceAtLeast(0f)
        val newLength = (oldLength - cut).coerceAtLeast(0f)

        // Notifies before the cut are dropped, but a notify state survives while any part of it
        // reaches past the cut, and is then trimmed to start at 0.
        nodes.removeAll { node ->
            when (node.nodeType) {
                AnimationEditorNodeType.NOTIFY -> node.startTime < cut
                AnimationEditorNodeType.NOTIFY_STATE -> node.endTime <= cut
            }
        }
        nodes.forEach { node ->
            val oldEnd = node.endTime
            node.startTime = (node.startTime - cut).coerceAtLeast(0f).coerceAtMost(newLength)
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                val nextEnd = (oldEnd - cut).coerceAtLeast(node.startTime).coerceAtMost(newLength)
                node.duration = clampNotifyStateDuration(node.startTime, nextEnd - node.startTime, newLength)
            }
        }
        // Selection keeps only nodes that still exist after removal, preserving its original
        // order.
        selectedNodeGuids.retainAll(nodes.mapTo(linkedSetOf()) { it.guid })

        currentAnimation = currentAnimation.copy(
            animationLength = newLength,
            bones = transformBoneKeys { time -> cropBeforeKeyTime(cut, time) }
        )
        transformPreservedTimelineScripts { time -> cropBeforeScriptTime(cut, time) }
        normalizeTimelineWindow((scrubTime - cut).coerceAtLeast(0f))
        markDirty()
        return true
    }

    fun cropAfter(rawTime: Float): Boolean {
        val end = clampTime(rawTime)
        val oldLength = currentAnimation.animationLength.coerceAtLeast(0f)
        // Cropping at or past the current end removes nothing.
        if (end >= oldLength) return false

        // A notify exactly at the new end is kept, while a notify state starting there is dropped
        // since it would have no length left.
        nodes.removeAll { node ->
            when (node.nodeType) {
                AnimationEditorNodeType.NOTIFY -> node.startTime > end
                AnimationEditorNodeType.NOTIFY_STATE -> node.startTime >= end
            }
        }
        nodes.forEach { node ->
            node.startTime = node.startTime.coerceAtMost(end)
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE && node.endTime > end) {
                // Only states that cross the new end are shortened; the explicit limit is the new
                // end because the stored animation length is still the old one at this point.
                node.duration = clampNotifyStateDuration(node.startTime, end - node.startTime, end)
            }
        }
        selectedNodeGuids.retainAll(nodes.mapTo(linkedSetOf()) { it.guid })

        currentAnimation = currentAnimation.copy(
            animationLength = end,
            bones = transformBoneKeys { time -> cropAfterKeyTime(end, time) }
        )
        transformPreservedTimelineScripts { time -> cropAfterScriptTime(end, time) }
        normalizeTimelineWindow(scrubTime.coerceAtMost(end))
        markDirty()
        return true
    }

    fun insertFrame(rawTime: Float): Boolean {
        return insertTime(rawTime, 0.033333335f)
    }

    fun appendFrameAtBeginning(): Boolean {
        return insertTime(0f, 0.033333335f)
    }

    fun appendFrameAtEnd(): Boolean {
        val frame = 0.033333335f
        // Adds one frame (1/30 s) only to the length; bone keys, scripts and nodes keep their
        // times.
        val nextLength = currentAnimation.animationLength.coerceAtLeast(0f) + frame
        currentAnimation = currentAnimation.copy(animationLength = nextLength)
        normalizeTimelineWindow(scrubTime)
        markDirty()
        return true
    }

    fun reZeroAt(rawTime: Float): Boolean {
        val offset = clampTime(rawTime)
        if (offset <= 0f) return false
        val length = currentAnimation.animationLength.coerceAtLeast(0f)

        // Unlike cropping, re-zeroing keeps every node and the animation length; nodes earlier
        // than the offset pile up at 0.
        nodes.forEach { node ->
            val oldEnd = node.endTime
            node.startTime = (node.startTime - offset).coerceAtLeast(0f).coerceAtMost(length)
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                // A state crossing the offset keeps its part after the offset; one ending before
                // it collapses to the shortest duration the clamp allows.
                val shiftedEnd = (oldEnd - offset).coerceAtLeast(node.startTime).coerceAtMost(length)
                node.duration = clampNotifyStateDuration(node.startTime, shiftedEnd - node.startTime, length)
            }
        }
        currentAnimation = currentAnimation.copy(
            bones = transformBoneKeys { time -> reZeroAtKeyTime(offset, time) }
        )
        transformPreservedTimelineScripts { time -> reZeroAtScriptTime(offset, time) }
        normalizeTimelineWindow(0f)
        markDirty()
        return true
    }

    fun stepPlayback(deltaSeconds: Float) {
        if (playbackMode == AnimationEditorPlaybackMode.STOPPED) return
        val signed = if (playbackMode == AnimationEditorPlaybackMode.REVERSE) -1f else 1f
        var next = scrubTime + deltaSeconds * playbackSpeed * signed
        val rangeStart = playbackRangeStart.coerceIn(0f, timelineLength.coerceAtLeast(0f))
        val rangeEnd = playbackRangeEnd.coerceIn(rangeStart, timelineLength.coerceAtLeast(0f))
        val span = rangeEnd - rangeStart
        // Looping wraps by whole spans, so a large step (e.g. range 0..2, next 5.5) lands at 1.5
        // instead of clamping; a zero span cannot loop and falls through to clamping.
        if (loop && span > 0f) {
            while (next < rangeStart) next += span
            while (next > rangeEnd) next -= span
        } else {
            next = next.coerceIn(rangeStart, rangeEnd)
            // Non-looping playback stops as soon as it reaches either range edge, including when
            // playback began already sitting on an edge.
            if (next == rangeStart || next == rangeEnd) playbackMode = AnimationEditorPlaybackMode.STOPPED
        }
        scrubTime = next
    }

    fun scrubTo(value: Float) {
        scrubTime = clampTime(value)
    }

    fun stepFrames(frames: Int) {
        if (frames == 0) return
        // Steps use a fixed 30 frames per second, matching the one-frame constant used elsewhere.
        scrubTo(scrubTime + frames / 30f)
    }

    fun jumpToStart() {
        // Jumps go to the playback range edges, not the timeline edges, and are not clamped here.
        scrubTime = playbackRangeStart
        playbackMode = AnimationEditorPlaybackMode.STOPPED
    }

    fun jumpToEnd() {
        scrubTime = playbackRangeEnd
        playbackMode = AnimationEditorPlaybackMode.STOPPED
    }

    fun setWorkingRange(start: Float, end: Float): Boolean {
        val range = normalizedRange(start, end) ?: return false
        workingRangeStart = range.first
        workingRangeEnd = range.second
        return true
    }
}

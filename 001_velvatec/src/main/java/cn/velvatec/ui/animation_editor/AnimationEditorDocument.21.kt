package cn.velvatec.ui.animation_editor

import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.playback.notify.TypedAnimationNotifyScriptCodec
import kotlin.math.max

class AnimationEditorDocument {
    var currentAnimationName: String = ""
        private set
    private lateinit var currentAnimation: AnimationClip

    private lateinit var nodes: MutableList<AnimationEditorNotifyNode>
    private lateinit var trackNames: MutableList<String>

    private var selectedTrackIndex: Int? = null
    var scrubTime: Float = 0f
        private set
    var viewStart: Float = 0f
        private set
    var viewEnd: Float = 0f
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
    var dirty: Boolean = false
        private set
    var editRevision: Long = 0L
        private set

    private val declaredNotifyNames = LinkedHashSet<ManagedNotifyName>()
    private val preservedTimelineScripts = linkedMapOf<Float, MutableList<String>>()

    private val undoStack = ArrayList<EditorSnapshot>()
    private val redoStack = ArrayList<EditorSnapshot>()
    private var undoBaseline: EditorSnapshot? = null
    private var transactionSnapshot: EditorSnapshot? = null
    private var transactionDepth: Int = 0
    private var restoringSnapshot: Boolean = false

    // Entries whose transformed time is null are dropped.
    private fun <T> transformKeyMap(
        map: LinkedHashMap<Float, T>,
        transform: (Float) -> Float?,
    ): LinkedHashMap<Float, T> {
        // Times below zero are raised to 0 and the result is sorted by time; if two entries map to
        // the same time, the later one in sorted order overwrites the earlier.
        val transformed = map
            .mapNotNull { (time, value) ->
                transform(time)
                    ?.coerceAtLeast(0f)
                    ?.let { it to value }
            }
            .sortedBy { (time, _) -> time }
        val result = linkedMapOf<Float, T>()
        for ((time, value) in transformed) {
            result[time] = value
        }
        return result
    }

    private fun transformPreservedTimelineScripts(
        transform: (Float) -> Float?,
    ) {
        val result = linkedMapOf<Float, MutableList<String>>()
        for ((time, scriptsAtTime) in preservedTimelineScripts) {
            val newTime = transform(time)
            if (newTime == null) {
                continue
            }
            // Unlike transformKeyMap, scripts whose times collide after the transform are merged
            // into one list instead of overwriting.
            result.getOrPut(newTime.coerceAtLeast(0f)) { mutableListOf() }.addAll(scriptsAtTime)
        }
        preservedTimelineScripts.clear()
        // Entries are re-inserted in ascending time so iteration order matches time order.
        for ((time, scriptsAtTime) in result.entries.sortedBy { it.key }) {
            preservedTimelineScripts[time] = scriptsAtTime
        }
    }

    private fun preservedTimelineSnapshot(): LinkedHashMap<Float, List<String>> {
        val result = linkedMapOf<Float, List<String>>()
        for ((time, scriptsAtTime) in preservedTimelineScripts.entries.sortedBy { it.key }) {
            // Each list is copied so later edits to the preserved scripts do not change the
            // snapshot.
            result[time] = scriptsAtTime.toList()
        }
        return result
    }

    private fun normalizeTimelineWindow(nextScrubTime: Float) {
        scrubTime = nextScrubTime.coerceIn(0f, timelineLength)
        val length = timelineLength
        viewStart = viewStart.coerceIn(0f, length)
        viewEnd = viewEnd.coerceIn(viewStart, length.coerceAtLeast(viewStart))
        workingRangeStart = workingRangeStart.coerceIn(0f, length)
        workingRangeEnd = workingRangeEnd.coerceIn(workingRangeStart, length.coerceAtLeast(workingRangeStart))
        playbackRangeStart = playbackRangeStart.coerceIn(0f, length)
        playbackRangeEnd = playbackRangeEnd.coerceIn(playbackRangeStart, length.coerceAtLeast(playbackRangeStart))
        // Scrub time is clamped last so it stays inside the playback range after that range was
        // itself clamped to the timeline.
        scrubTime = scrubTime.coerceIn(playbackRangeStart, playbackRangeEnd)
        // An empty view (for example a zero-length clip) falls back to the whole timeline, with a
        // minimum width of 0.01 so the view never has zero span.
        if (viewEnd <= viewStart) {
            viewStart = 0f
            viewEnd = length.coerceAtLeast(0.01f)
        }
        // Any window change stops playback.
        playbackMode = AnimationEditorPlaybackMode.STOPPED
    }

    private fun normalizedRange(start: Float, end: Float): Pair<Float, Float>? {
        val length = timelineLength.coerceAtLeast(0f)
        val safeStart = clampTime(start)
        val safeEnd = clampTime(end)
        // Ranges that collapse or invert after clamping are rejected, e.g. start 2 and end 1 gives
        // null.
        if (safeEnd <= safeStart) {
            return null
        }
        // On an empty timeline a valid range degenerates to 0..0.
        return if (length <= 0f) {
            0f to 0f
        } else {
            safeStart to safeEnd
        }
    }

    private fun reloadCurrentNodes() {
        nodes = ArrayList()
        declaredNotifyNames.clear()
        preservedTimelineScripts.clear()
        val stateEnds = collectNotifyStateEnds()
        currentAnimation.timeline
            .entries
            .sortedBy { (time, _) -> time }
            .forEach { (time, scripts) ->
                scripts.forEachIndexed { notifyIndex, script ->
                    val typedNotifies = TypedAnimationNotifyScriptCodec.decodeAll(
                        script,
                        "typed_notify:$currentAnimationName:$time:$notifyIndex",
                    )
                    if (typedNotifies.isNotEmpty()) {
                        typedNotifies.forEach { data ->
                            val node = data.toEditorNode(
                                sourceKey = "typed_timeline:$time:$notifyIndex:${data.guid}",
                            )
                            nodes.add(
                                node.copy(
                                    startTime = clampTime(node.startTime),
                                    duration = if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                                        clampNotifyStateDuration(
                                            clampTime(node.startTime),
                                            node.duration,
                                        )
                                    } else {
                                        // Point notifies get a fixed one-frame width, 1/30 s.
                                        0.033333335f
                                    },
                                ),
                            )
                        }
                        // Typed notifies take priority; a script that decodes to any typed notify
                        // is not parsed by the managed-name, state or plain notify rules below.
                        return@forEachIndexed
                    }
                    parseManagedNotifyName(script)?.let { managedName ->
                        declaredNotifyNames += managedName
                        return@forEachIndexed
                    }
                    val notifyStateBegin = parseNotifyStateBegin(script)
                    if (notifyStateBegin != null) {
                        val guid = notifyStateBegin.guid
                            ?: stableGuid("notify_state:$currentAnimationName:$time:$notifyIndex:$script")
                        nodes.add(
                            AnimationEditorNotifyNode(
                                guid = guid,
                                name = notifyStateBegin.name.ifBlank { "Notify State $notifyIndex" },
                                nodeType = AnimationEditorNodeType.NOTIFY_STATE,
                                trackIndex = notifyStateBegin.trackIndex.coerceAtLeast(0),
                                startTime = clampTime(time),
                                // Without an explicit duration, the matching end marker decides the length.
                                duration = notifyStateBegin.duration
                                    ?: stateEnds[notifyStateBegin.guid]?.let { endTime -> clampTime(endTime) - clampTime(time) }
                                    ?: 0.033333335f,
                                payload = notifyStateBegin.payload,
                                triggerWeight = notifyStateBegin.triggerWeight,
                                sourceStatementKey = "timeline_state:$time:$notifyIndex",
                            ),
                        )
                        return@forEachIndexed
                    }
                    // End markers only supply lengths through collectNotifyStateEnds and never
                    // become nodes.
                    if (script.trimStart().startsWith("// notify_state_end:")) {
                        return@forEachIndexed
                    }
                    if (!isNotifyScript(script)) {
                        // Scripts that are not notifies are kept verbatim per time so they can be
                        // written back untouched.
                        preservedTimelineScripts.getOrPut(time) { mutableListOf() }.add(script)
                        return@forEachIndexed
                    }
                    val notify = parseNotify(script, notifyIndex)
                    nodes.add(
                        AnimationEditorNotifyNode(
                            guid = notify.guid ?: stableGuid("notify:$currentAnimationName:$time:$notifyIndex:$script"),
                            name = notify.name,
                            nodeType = AnimationEditorNodeType.NOTIFY,
                            trackIndex = notify.trackIndex.coerceAtLeast(0),
                            startTime = clampTime(time),
                            duration = 0.033333335f,
                            payload = notify.payload,
                            triggerWeight = notify.triggerWeight,
                            sourceStatementKey = "timeline:$time:$notifyIndex",
                        ),
                    )
                }
            }
        currentAnimation.syncMarkers.forEach { marker ->
            nodes.add(
                AnimationEditorNotifyNode(
                    guid = marker.guid,
                    name = marker.markerName,
                    nodeType = AnimationEditorNodeType.SYNC_MARKER,
                    trackIndex = marker.trackIndex.coerceAtLeast(0),
                    startTime = clampTime(marker.time),
                    duration = 0.033333335f,
                    sourceStatementKey = "marker:${marker.guid}",
                ),
            )
        }
        val previousTrackNames = trackNames.toList()
        // Track count covers both the highest track used by any node and every previously named
        // track, so existing names survive a reload; with no nodes and no previous names this
        // gives 1.
        val trackCount = max(nodes.maxOfOrNull { it.trackIndex } ?: 0, previousTrackNames.lastIndex) + 1
        trackNames = MutableList(trackCount) { trackIndex ->
            previousTrackNames.getOrNull(trackIndex) ?: "Track $trackIndex"
        }
        if (trackNames.isEmpty()) {
            trackNames += "Track 0"
        }
        // A selection pointing past the rebuilt track list is cleared.
        selectedTrackIndex = selectedTrackIndex?.takeIf { it in trackNames.indices }
    }

    private fun ensureTrack(trackIndex: Int) {
        // Tracks are appended until trackIndex exists, each named after its own index.
        while (trackNames.size <= trackIndex) {
            trackNames += "Track ${trackNames.size}"
        }
    }

    private fun markDirty() {
        // Restoring an undo or redo snapshot must not itself record an undo entry or set the dirty
        // flag.
        if (restoringSnapshot) {
            return
        }
        dirty = true
        // Inside a transaction only the dirty flag is set; the undo entry for the whole
        // transaction is recorded once the outermost level closes.
        if (transactionDepth > 0) {
            return
        }
        // The first edit after a reset or restore uses undoBaseline as its "before" state; if no
        // baseline exists, before and after are both captured now and compare equal, so no undo
        // entry is recorded.
        val before = undoBaseline ?: captureSnapshot()
        recordUndoBoundary(before, captureSnapshot())
    }

    private fun recordUndoBoundary(before: EditorSnapshot, after: EditorSnapshot) {
        // A mutation that leaves the snapshot unchanged creates no undo entry, does not bump
        // editRevision and keeps the redo stack.
        if (before == after) {
            return
        }
        editRevision += 1L
        undoStack += before
        // The oldest entry is dropped, so at most UNDO_LIMIT (100) steps can be undone.
        if (undoStack.size > UNDO_LIMIT) {
            undoStack.removeAt(0)
        }
        redoStack.clear()
        // The state after this edit becomes the "before" state of the next one.
        undoBaseline = after
        dirty = true
    }

    private fun resetUndoHistory() {
        undoStack.clear()
        redoStack.clear()
        transactionSnapshot = null
        transactionDepth = 0
        // The current state becomes the baseline, so the first later edit can be undone back to
        // it.
        undoBaseline = captureSnapshot()
    }

    companion object {
        private const val UNDO_LIMIT = 100
    }
}

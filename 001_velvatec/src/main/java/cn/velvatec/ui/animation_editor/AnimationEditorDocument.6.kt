package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.animation.asset.AnimationClipSet
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max

class AnimationEditorDocument {
    private val animationSet: AnimationClipSet
    private val centralSelection: AnimationEditorCentralSelection
    private var selectedActionSegmentId: UUID? = null
    private var selectedAssetName: String
    private var selectedNodeGuids: MutableSet<UUID>
    private var selectedTrackIndex: Int?
    private var findReplaceType: AnimationEditorNodeType?
    private var findReplaceSearch: String
    private var findReplaceReplacement: String
    private var selectedBone: String?
    private var scrubTime: Float
    private var workingRangeStart: Float
    private var workingRangeEnd: Float
    private var playbackRangeStart: Float
    private var playbackRangeEnd: Float
    private var playbackSpeed: Float
    private var loop: Boolean
    private var snapToFrames: Boolean
    private var snapToNotifies: Boolean
    private var timeDisplayFormat: AnimationEditorTimeDisplayFormat
    private var assetSearchQuery: String
    private var notifyNameFilter: AnimationEditorNotifyNameFilter
    private var notifyNameSearchQuery: String
    private var curveSearchQuery: String
    private var timelineSearchQuery: String
    private var skeletonSearchQuery: String
    private var previewCameraMode: AnimationEditorPreviewCameraMode
    private var previewOrbitBone: String?
    private var dirty: Boolean = false
    private var editRevision: Long = 0L
    private val collapsedTimelineRoots: MutableSet<AnimationEditorTimelineRoot>
    private val undoStack: MutableList<EditorSnapshot>
    private val redoStack: MutableList<EditorSnapshot>
    private var undoBaseline: EditorSnapshot? = null
    private var transactionSnapshot: EditorSnapshot?
    private var transactionDepth: Int = 0

    companion object {
        private val PLAYBACK_SPEED_PRESETS: List<Float>
    }

    // Orders segments by start time, shifts them so the first one starts at zero and
    // pushes each later segment past the end of the one before it.
    private fun normalizeActionSegmentStarts(segments: List<ActionAnimationSegment>): List<ActionAnimationSegment> {
        // Ties on start time are broken by id so the order, and so the packed layout, is stable
        // between calls.
        val ordered = segments.sortedWith(compareBy<ActionAnimationSegment> { it.startTime }.thenBy { it.id.toString() })
        // A non-finite or negative first start falls back to or clamps at 0, so the shift cannot
        // push every segment to NaN or forward in time.
        val originStart = ordered.firstOrNull()?.startTime?.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
        var cursor = 0.0
        return ordered.mapIndexed { sortedIndex, segment ->
            val normalizedStart = (segment.startTime - originStart).coerceAtLeast(0.0)
            // Segments never overlap: each starts no earlier than the end of the one before.
            // Example: starts 5 and 6, first duration 3, become 0 and 3.
            val adjustedStart = if (sortedIndex == 0) 0.0 else max(normalizedStart, cursor)
            cursor = adjustedStart + actionSegmentDuration(segment)
            segment.copy(startTime = adjustedStart)
        }
    }

    // Maps a time on the previous action timeline to the next one by interpolating between
    // the start and end points of segments present in both.
    private fun actionSegmentTimeMapper(
        previousSegments: List<ActionAnimationSegment>,
        nextSegments: List<ActionAnimationSegment>,
        previousTimelineLength: Double,
        nextTimelineLength: Double
    ): (Double) -> Double {
        val nextById = nextSegments.associateBy { it.id }
        val anchors = buildList {
            // The 0→0 anchor pins the timeline start, so times before the first shared segment
            // interpolate from zero rather than from that segment's start.
            add(0.0 to 0.0)
            previousSegments
                .sortedBy { it.startTime }
                .forEach { previous ->
                    val next = nextById[previous.id] ?: return@forEach
                    add(previous.startTime to next.startTime)
                    add(
                        previous.startTime + actionSegmentDuration(previous) to
                            next.startTime + actionSegmentDuration(next)
                    )
                }
            // The end anchor maps full length to full length, so a time after the last shared
            // segment scales into the remaining span.
            add(previousTimelineLength to nextTimelineLength)
        }
            .filter { (source, target) -> source.isFinite() && target.isFinite() }
            .sortedBy { it.first }

        return { sourceTime: Double ->
            if (!sourceTime.isFinite()) {
                0.0
            } else if (previousTimelineLength <= 0.0 || nextTimelineLength <= 0.0) {
                sourceTime.coerceIn(0.0, nextTimelineLength.coerceAtLeast(0.0))
            } else {
                val sourceSample = sourceTime.coerceIn(0.0, previousTimelineLength)
                // Anchors are sorted by source time, so the first one at or past the sample bounds
                // the interval that holds it.
                val upperIndex = anchors.indexOfFirst { (source, _) -> source >= sourceSample }
                when {
                    // Index 0 means the sample sits on the first anchor, which is 0 after the
                    // clamp above; this branch then yields targetStart. Interpolating from first
                    // to last keeps a -1 result from indexing before the list.
                    upperIndex <= 0 -> {
                        val (sourceStart, targetStart) = anchors.first()
                        val (sourceEnd, targetEnd) = anchors.last()
                        // A zero span falls back to 1.0 so equal first and last anchors do not
                        // divide by zero.
                        val localT = ((sourceSample - sourceStart) / ((sourceEnd - sourceStart).takeIf { it > 0.0 } ?: 1.0))
                            .coerceIn(0.0, 1.0)
                        (targetStart + (targetEnd - targetStart) * localT).coerceIn(0.0, nextTimelineLength)
                    }

                    else -> {
                        val (sourceStart, targetStart) = anchors[upperIndex - 1]
                        val (sourceEnd, targetEnd) = anchors[upperIndex]
                        // Duplicate source times, such as a zero-length segment, give no interval,
                        // so the later target is taken. Example: anchors (2,3) and (2,5) map 2 to
                        // 5.
                        if (sourceEnd <= sourceStart) {
                            targetEnd.coerceIn(0.0, nextTimelineLength)
                        } else {
                            // Example: anchors (1,2) and (3,6) map 2 to 2 + 4 × 0.5 = 4.
                            val localT = ((sourceSample - sourceStart) / (sourceEnd - sourceStart)).coerceIn(0.0, 1.0)
                            (targetStart + (targetEnd - targetStart) * localT).coerceIn(0.0, nextTimelineLength)
                        }
                    }
                }
            }
        }
    }

    private fun refreshActionTimelineRanges() {
        val endTime = getTimelineLength().coerceAtLeast(0f)
        workingRangeStart = 0f
        workingRangeEnd = endTime
        playbackRangeStart = 0f
        playbackRangeEnd = endTime
        // The ranges are reset to the full timeline, and the scrub time is clamped so it stays
        // inside the new length.
        scrubTime = scrubTime.coerceIn(0f, endTime)
        normalizeTimelineWindow(scrubTime)
    }

    fun selectFilteredAsset(rowIndex: Int): Boolean {
        if (!selectFilteredAssetRow(rowIndex)) return false
        return openSelectedAsset()
    }

    fun selectedAsset(): AnimationEditorAsset? = getAssets().firstOrNull { it.animationName == selectedAssetName }

    fun selectedAssetSummary(): AnimationEditorAssetSummary? = selectedAsset()?.let { assetSummary(it) }

    fun assetSummary(asset: AnimationEditorAsset): AnimationEditorAssetSummary =
        assetSummary(asset.animationName, asset.modelIndex, asset.animation)

    fun selectAsset(name: String): Boolean {
        if (!animationSet.hasAnimation(name)) return false
        centralSelection.focusDetails(DetailsFocus.ASSET)
        selectedAssetName = name
        return true
    }

    fun selectFilteredAssetRow(rowIndex: Int): Boolean {
        val asset = getFilteredAssets().getOrNull(rowIndex) ?: return false
        return selectAsset(asset.animationName)
    }

    fun openSelectedAsset(): Boolean = selectAnimation(selectedAssetName)

    fun setAssetSearchQuery(value: String) {
        assetSearchQuery = value.trim()
    }

    fun setNotifyNameFilter(filter: AnimationEditorNotifyNameFilter) {
        notifyNameFilter = filter
    }

    fun setNotifyNameSearchQuery(value: String) {
        notifyNameSearchQuery = value.trim()
    }

    fun setCurveSearchQuery(value: String) {
        curveSearchQuery = value.trim()
    }

    fun setTimelineSearchQuery(value: String) {
        timelineSearchQuery = value.trim()
    }

    fun setSkeletonSearchQuery(value: String) {
        skeletonSearchQuery = value.trim()
    }

    fun setFindReplaceSearch(value: String) {
        findReplaceSearch = value.trim()
    }

    fun setFindReplaceReplacement(value: String) {
        findReplaceReplacement = value.trim()
    }

    fun clearFindReplace() {
        findReplaceType = null
        findReplaceSearch = ""
        findReplaceReplacement = ""
    }

    /**
     * Only the outermost begin takes a snapshot; nested calls just deepen the count, so the whole
     * group becomes one undo step.
     */
    fun beginUndoTransaction() {
        if (transactionDepth == 0) {
            // An existing baseline is the state after the last undo or redo; using it keeps the
            // transaction's "before" from taking in changes since.
            transactionSnapshot = undoBaseline ?: captureSnapshot()
        }
        transactionDepth += 1
    }

    fun endUndoTransaction() {
        // An unmatched end is ignored, so the depth never goes negative.
        if (transactionDepth <= 0) return
        transactionDepth -= 1
        if (transactionDepth > 0) return

        val before = transactionSnapshot ?: return
        transactionSnapshot = null
        recordUndoBoundary(before, captureSnapshot())
    }

    /**
     * Drops the pending group without recording an undo step; the current state stays as it is.
     */
    fun cancelUndoTransaction() {
        transactionDepth = 0
        transactionSnapshot = null
    }

    fun undo(): Boolean {
        if (undoStack.isEmpty()) return false
        val previous = undoStack.removeAt(undoStack.lastIndex)
        // The current state goes onto redo before restoring, so redo can return to it.
        redoStack.add(captureSnapshot())
        restoreSnapshot(previous)
        // The baseline is taken after restore so a following transaction starts from the restored
        // state.
        undoBaseline = captureSnapshot()
        // Undo and redo change document content, so the document is marked dirty and its revision
        // bumped.
        dirty = true
        editRevision += 1L
        return true
    }

    fun redo(): Boolean {
        if (redoStack.isEmpty()) return false
        val next = redoStack.removeAt(redoStack.lastIndex)
        undoStack.add(captureSnapshot())
        restoreSnapshot(next)
        undoBaseline = captureSnapshot()
        dirty = true
        editRevision += 1L
        return true
    }

    fun selectBone(name: String): Boolean {
        if (name !in getBones()) return false
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        selectedActionSegmentId = null
        selectedBone = name
        // In orbit-bone mode the camera follows the newly selected bone.
        if (previewCameraMode == AnimationEditorPreviewCameraMode.ORBIT_BONE) previewOrbitBone = name
        clearCurveSelection()
        selectedNodeGuids.clear()
        selectedTrackIndex = null
        clearNotifyNameSelection()
        return true
    }

    fun selectFilteredBone(rowIndex: Int): Boolean {
        val bone = getFilteredBones().getOrNull(rowIndex) ?: return false
        return selectBone(bone)
    }

    fun boneParentName(name: String): String? {
        val bonesByName = modelBoneMap()
        val parentName = bonesByName[name]?.parentName ?: return null
        // Parents missing from the bone map or named with the "_curve." prefix are treated as no
        // parent.
        return parentName.takeIf { it in bonesByName && !it.startsWith("_curve.") }
    }

    fun boneDepth(name: String): Int {
        val bonesByName = modelBoneMap()
        val visited = mutableSetOf<String>()
        var depth = 0
        var parent = boneParentName(name)
        // The visited set stops the walk on a parent cycle, so depth stays finite.
        while (parent != null && visited.add(parent)) {
            depth += 1
            parent = bonesByName[parent]?.parentName
                ?.takeIf { it in bonesByName && !it.startsWith("_curve.") }
        }
        return depth
    }

    fun isTimelineRootExpanded(root: AnimationEditorTimelineRoot): Boolean = root !in collapsedTimelineRoots

    fun toggleTimelineRoot(root: AnimationEditorTimelineRoot) {
        // add returns false when already collapsed, so the same call collapses or expands.
        if (!collapsedTimelineRoots.add(root)) collapsedTimelineRoots.remove(root)
    }

    fun toggleSnapToFrames() {
        snapToFrames = !snapToFrames
    }

    fun toggleSnapToNotifies() {
        snapToNotifies = !snapToNotifies
    }

    fun setTimeDisplayFormat(format: AnimationEditorTimeDisplayFormat) {
        timeDisplayFormat = format
    }

    fun setPlaybackSpeed(value: Float): Boolean {
        if (!value.isFinite()) return false
        // Non-finite speeds are rejected; finite ones are clamped to 0.05–10.
        playbackSpeed = value.coerceIn(0.05f, 10.0f)
        return true
    }

    fun cyclePlaybackSpeedPreset(reverse: Boolean = false): Float {
        // Float speeds are matched to presets with a small tolerance rather than by equality.
        val currentIndex = PLAYBACK_SPEED_PRESETS.indexOfFirst { preset -> abs(preset - playbackSpeed) <= 0.0001f }
        val nextIndex = when {
            currentIndex >= 0 && reverse -> (currentIndex - 1 + PLAYBACK_SPEED_PRESETS.size) % PLAYBACK_SPEED_PRESETS.size
            // Off a preset, reverse goes to the nearest lower preset, wrapping to the last when
            // none is lower; forward goes to the nearest higher, wrapping to the first.
            currentIndex < 0 && reverse -> PLAYBACK_SPEED_PRESETS.indexOfLast { preset -> preset < playbackSpeed }
                .takeIf { it >= 0 }
                ?: PLAYBACK_SPEED_PRESETS.lastIndex
            currentIndex < 0 -> PLAYBACK_SPEED_PRESETS.indexOfFirst { preset -> preset > playbackSpeed }
                .takeIf { it >= 0 }
                ?: 0
            else -> (currentIndex + 1) % PLAYBACK_SPEED_PRESETS.size
        }
        playbackSpeed = PLAYBACK_SPEED_PRESETS[nextIndex]
        return playbackSpeed
    }

    fun toggleLoopPlayback(): Boolean {
        loop = !loop
        return loop
    }
}

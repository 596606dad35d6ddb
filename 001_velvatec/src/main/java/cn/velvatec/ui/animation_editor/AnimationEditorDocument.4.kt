package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.asset.ActionCameraConfig
import cn.velvatec.action.asset.ActionHeadLookConfig
import cn.velvatec.action.asset.ActionRootMotionConfig
import cn.velvatec.action.tag.ActionTagRuleAsset
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationLoop
import java.util.UUID

class AnimationEditorDocument(private val animationSet: AnimationClipSet) {
    var activeActionId: String? = null
        private set
    private val centralSelection = AnimationEditorCentralSelection()
    var actionSegments: List<ActionAnimationSegment> = emptyList()
        private set
    private val actionSegmentFrameProjectionCache = AnimationEditorFrameProjectionCache()
    var actionBlend: ActionBlendConfig = ActionBlendConfig()
        private set
    var actionRootMotion: ActionRootMotionConfig = ActionRootMotionConfig()
        private set
    private var actionHeadLook: ActionHeadLookConfig = ActionHeadLookConfig()
    var actionCamera: ActionCameraConfig = ActionCameraConfig()
        private set
    var actionSlotId: String? = null
        private set
    var actionTagRules: ActionTagRuleAsset = ActionTagRuleAsset()
        private set
    var currentAnimationName: String = ""
        private set
    var selectedActionSegmentId: UUID? = null
        private set

    private var selectedAssetName: String = ""
    private var currentAnimation: AnimationClip = EMPTY_ANIMATION
    var selectedNodeGuids = mutableSetOf<UUID>()
        private set
    var selectedTrackIndex: Int? = null
        private set
    var selectedBone: String? = null
        private set
    var scrubTime = 0f
        private set
    var loop = false
        private set

    /**
     * Tag rules are stored normalized, so equivalent rule sets do not mark the draft dirty. Unlike
     * the other setters, this marks the external draft.
     */
    fun setActionTagRules(rules: ActionTagRuleAsset): Boolean {
        if (activeActionId == null) return false
        val normalized = rules.normalized()
        if (normalized == actionTagRules) return false
        actionTagRules = normalized
        markExternalDraftDirty()
        return true
    }

    fun setActionBlend(config: ActionBlendConfig): Boolean {
        if (activeActionId == null) return false
        // Only enter and exit times are compared here; any other changed field keeps the supplied
        // exit curve.
        val templateChanged = config.enterTime != actionBlend.enterTime || config.exitTime != actionBlend.exitTime
        // A changed enter or exit time clears the exit curve.
        val normalized = if (templateChanged) {
            config.copy(exitCurve = emptyList())
        } else {
            config
        }
        // Compared after normalization, so a call that differs only in an exit curve that is then
        // cleared can still report no change.
        if (normalized == actionBlend) return false
        actionBlend = normalized
        markDirty()
        return true
    }

    fun setActionRootMotion(config: ActionRootMotionConfig): Boolean {
        if (activeActionId == null) return false
        if (config == actionRootMotion) return false
        actionRootMotion = config
        markDirty()
        return true
    }

    fun setActionSlot(slotId: String?): Boolean {
        if (activeActionId == null) return false
        // A blank or whitespace-only slot id is stored as null, so " " and null count as the same
        // value.
        val normalized = slotId?.trim()?.takeIf { it.isNotEmpty() }
        if (normalized == actionSlotId) return false
        actionSlotId = normalized
        markDirty()
        return true
    }

    fun addActionAnimation(animationName: String, requestedStart: Float): Boolean {
        if (activeActionId == null) return false
        val animation = animationSet.getAnimation(animationName) ?: return false
        val duration = animation.animationLength
        if (duration <= 0f) return false
        // Captured before the segment is added so every config can be rescaled from the old
        // timeline length to the new one.
        val previousTimelineLength = timelineLength.toDouble()
        val segment = ActionAnimationSegment(
            animationName = animationName,
            startTime = alignedActionSegmentStart(requestedStart.toDouble(), duration.toDouble(), null),
        )
        // The new segment is appended, then every start is re-normalized, so the new segment may
        // move; scrubTime below looks it up by id rather than using its requested start.
        actionSegments = normalizeActionSegmentStarts(actionSegments + segment)
        actionBlend = actionBlend.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionRootMotion = actionRootMotion.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        // A head look without its own weight curve falls back to one derived from the overall blend.
        actionHeadLook = actionHeadLook
            .withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
            .let { retimed -> if (retimed.animationWeightCurve == null) retimed.copy(animationWeightCurve = defaultOptionalActionCurveFromOverall()) else retimed }
        actionCamera = actionCamera.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        selectedActionSegmentId = segment.id
        currentAnimationName = animationName
        selectedAssetName = animationName
        currentAnimation = animation
        loop = animation.loop == AnimationLoop.TRUE
        // Clamped because the segment's start may lie outside the new timeline range.
        scrubTime = (actionSegments.firstOrNull { it.id == segment.id }?.startTime?.toFloat() ?: 0f).coerceIn(0f, timelineLength)
        refreshActionTimelineRanges()
        markDirty()
        return true
    }

    fun addActionReactionTable(tableId: String, requestedStart: Float): Boolean {
        if (activeActionId == null) return false
        val normalizedTableId = tableId.trim()
        // The first result animation is used only for preview; if it is absent from the set, the
        // current preview animation is left unchanged below.
        val previewAnimation = reactionTableAnimationNames(normalizedTableId).firstOrNull() ?: return false
        // A reaction table occupies the timeline for its longest result animation; results missing
        // from the set are ignored, and a table with none of them present is rejected.
        val duration = reactionTableAnimationNames(normalizedTableId)
            .mapNotNull { animationSet.getAnimation(it)?.animationLength?.toDouble() }
            .maxOrNull() ?: return false
        // Written as a negated comparison so a NaN duration is rejected as well as zero or
        // negative ones.
        if (!(duration > 0.0)) return false
        val previousTimelineLength = timelineLength.toDouble()
        val segment = ActionAnimationSegment(
            reactionTableId = normalizedTableId,
            startTime = alignedActionSegmentStart(requestedStart.toDouble(), duration, null),
        )
        actionSegments = normalizeActionSegmentStarts(actionSegments + segment)
        actionBlend = actionBlend.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionRootMotion = actionRootMotion.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionHeadLook = actionHeadLook
            .withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
            .let { retimed -> if (retimed.animationWeightCurve == null) retimed.copy(animationWeightCurve = defaultOptionalActionCurveFromOverall()) else retimed }
        actionCamera = actionCamera.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        selectedActionSegmentId = segment.id
        animationSet.getAnimation(previewAnimation)?.let { animation ->
            currentAnimationName = previewAnimation
            currentAnimation = animation
            loop = animation.loop == AnimationLoop.TRUE
        }
        scrubTime = (actionSegments.firstOrNull { it.id == segment.id }?.startTime?.toFloat() ?: 0f).coerceIn(0f, timelineLength)
        refreshActionTimelineRanges()
        markDirty()
        return true
    }

    /**
     * Uses the longest result of a reaction table; a missing animation or an unknown table gives
     * 0.
     */
    fun actionSegmentDuration(segment: ActionAnimationSegment): Float {
        val base = if (segment.usesReactionTable) {
            reactionTableAnimationNames(segment.reactionTableId.orEmpty())
                .mapNotNull { animationSet.getAnimation(it)?.animationLength }
                .maxOrNull()
                ?.coerceAtLeast(0f)
                ?: 0f
        } else {
            animationSet.getAnimation(segment.animationName)?.animationLength?.coerceAtLeast(0f) ?: 0f
        }
        // Duration scales inversely with speed: a 2.0 s clip at speedMultiplier 2 spans 1.0 s of
        // timeline.
        return base / segment.speedMultiplier.toFloat()
    }

    /**
     * Uses the shortest result of a reaction table, so the minimum timeline length is the one that
     * still fits every possible result.
     */
    fun actionSegmentMinimumDuration(segment: ActionAnimationSegment): Float {
        val base = if (segment.usesReactionTable) {
            reactionTableAnimationNames(segment.reactionTableId.orEmpty())
                .mapNotNull { animationSet.getAnimation(it)?.animationLength }
                .minOrNull()
                ?.coerceAtLeast(0f)
                ?: 0f
        } else {
            animationSet.getAnimation(segment.animationName)?.animationLength?.coerceAtLeast(0f) ?: 0f
        }
        return base / segment.speedMultiplier.toFloat()
    }

    /**
     * The end of the furthest-reaching segment at its minimum duration, or 0.0 with no segments. A
     * segment at 1.5 s whose shortest result is 0.5 s gives 2.0.
     */
    fun minimumActionTimelineLength(): Double {
        val contentEnd = actionSegments.maxOfOrNull { segment ->
            segment.startTime + actionSegmentMinimumDuration(segment)
        } ?: 0.0
        return contentEnd
    }

    /**
     * Returns the first problem found, checking each distinct trimmed table id in segment order,
     * or null when every referenced table resolves to at least one animation with positive length.
     */
    fun actionReactionTableValidationError(): String? {
        actionSegments
            .asSequence()
            .filter { it.usesReactionTable }
            .mapNotNull { it.reactionTableId }
            .map { it.trim() }
            .distinct()
            .forEach { tableId ->
                val table = reactionTable(tableId) ?: return aeText("reaction_table.missing", tableId)
                val names = table.rules
                    .asSequence()
                    .filter { !it.animationName.isNullOrBlank() }
                    .map { it.animationName.orEmpty().trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .toList()
                if (names.isEmpty()) return aeText("reaction_table.no_results", tableId)
                val missing = names.filter { name ->
                    val animation = animationSet.getAnimation(name)
                    // A zero-length or NaN-length animation counts as missing, matching the
                    // duration > 0 check used when adding.
                    animation == null || !(animation.animationLength > 0f)
                }
                if (missing.isNotEmpty()) {
                    return aeText("reaction_table.missing_animations", missing.joinToString(", "))
                }
            }
        return null
    }

    fun actionSegmentDisplayName(segment: ActionAnimationSegment): String =
        if (segment.usesReactionTable) {
            aeText("reaction_table.summary", reactionTableDisplayName(segment.reactionTableId.orEmpty()))
        } else {
            animationDisplayName(segment.animationName)
        }

    /**
     * Returns null when the segment has no preview animation or that animation is not in the set.
     */
    internal fun actionSegmentFrameProjection(segment: ActionAnimationSegment): AnimationEditorFrameProjection? {
        val animationName = actionSegmentPreviewAnimationName(segment) ?: return null
        val animation = animationSet.getAnimation(animationName) ?: return null
        return actionSegmentFrameProjectionCache.get(animationName, animation)
    }

    fun selectActionSegment(id: UUID?): Boolean {
        // Null is accepted to clear the selection; an id not present among the segments is
        // rejected without touching any state.
        if (id != null && actionSegments.none { it.id == id }) return false
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        selectedActionSegmentId = id
        // Selecting a segment clears node, track, bone, curve and notify selections, so only one
        // selection is active at a time.
        selectedNodeGuids.clear()
        selectedTrackIndex = null
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
        return true
    }

}

package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.asset.ActionCameraConfig
import cn.velvatec.action.asset.ActionHeadLookConfig
import cn.velvatec.action.asset.ActionRootMotionConfig
import cn.velvatec.action.tag.ActionTagRuleAsset
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.sheet.reaction.CombatReactionTableAsset
import cn.velvatec.tools.storage.sheet.CombatReactionTableStorage
import java.util.UUID

class AnimationEditorDocument {
    private lateinit var reactionTableStorage: CombatReactionTableStorage
    private lateinit var reactionTableCache: MutableMap<String, CombatReactionTableAsset>
    private lateinit var reactionTableIdsCache: List<String>

    private var activeActionId: String? = null
    private lateinit var centralSelection: AnimationEditorCentralSelection
    private lateinit var actionSegments: List<ActionAnimationSegment>
    private lateinit var actionBlend: ActionBlendConfig
    private lateinit var actionRootMotion: ActionRootMotionConfig
    lateinit var actionHeadLook: ActionHeadLookConfig
        private set
    lateinit var actionCamera: ActionCameraConfig
        private set
    var actionSlotId: String? = null
        private set
    lateinit var actionTagRules: ActionTagRuleAsset
        private set
    var selectedActionSegmentId: UUID? = null
        private set
    lateinit var selectedAssetName: String
        private set
    lateinit var currentAnimation: AnimationClip
        private set
    lateinit var nodes: List<AnimationEditorNotifyNode>
        private set
    lateinit var trackNames: List<String>
        private set
    lateinit var selectedNodeGuids: MutableSet<UUID>
        private set
    var selectedTrackIndex: Int? = null
        private set
    var selectedNotifyNameType: AnimationEditorNodeType? = null
        private set
    var selectedNotifyName: String? = null
        private set
    var findReplaceType: AnimationEditorNodeType? = null
        private set
    lateinit var findReplaceSearch: String
        private set
    lateinit var findReplaceReplacement: String
        private set
    var selectedBone: String? = null
        private set
    var selectedCurveName: String? = null
        private set
    var scrubTime = 0f
    var viewStart = 0f
    var viewEnd = 0f
    var workingRangeStart = 0f
        private set
    var workingRangeEnd = 0f
        private set
    var playbackRangeStart = 0f
        private set
    var playbackRangeEnd = 0f
        private set
    lateinit var playbackMode: AnimationEditorPlaybackMode
    var playbackSpeed = 0f
        private set
    var loop = false
    var snapToFrames = false
        private set
    var snapToNotifies = false
        private set
    lateinit var timeDisplayFormat: AnimationEditorTimeDisplayFormat
        private set
    lateinit var assetSearchQuery: String
        private set
    lateinit var notifyNameFilter: AnimationEditorNotifyNameFilter
        private set
    lateinit var notifyNameSearchQuery: String
        private set
    lateinit var curveSearchQuery: String
        private set
    lateinit var timelineSearchQuery: String
        private set
    lateinit var skeletonSearchQuery: String
        private set
    lateinit var previewViewMode: AnimationEditorPreviewViewMode
        private set
    lateinit var previewCameraMode: AnimationEditorPreviewCameraMode
        private set
    lateinit var previewProjection: AnimationEditorPreviewProjection
        private set
    lateinit var previewCharacterMode: AnimationEditorPreviewCharacterMode
        private set
    lateinit var previewLodMode: AnimationEditorPreviewLodMode
        private set
    var previewOrbitBone: String? = null
        private set
    var previewFloorOffset = 0f
        private set
    var previewCameraSpeed = 0f
        private set
    var previewTurnTable = false
        private set
    var dirty = false
        private set
    var editRevision = 0L
        private set

    private val assetHistory = mutableListOf<String>()
    private var assetHistoryIndex = 0
    private val undoStack = mutableListOf<EditorSnapshot>()
    private val redoStack = mutableListOf<EditorSnapshot>()
    private var defaultPreviewCamera: PreviewCameraSnapshot? = null

    val timelineLength: Float
        get() = if (activeActionId == null) {
            // A negative clip length is clamped so the timeline never reports less than zero.
            currentAnimation.animationLength.coerceAtLeast(0f)
        } else {
            // An action's length is the latest segment end, not the sum of durations. Segments
            // starting at 0 and 2 with durations 3 and 4 give 6; no segments give 0.
            actionSegments.maxOfOrNull { it.startTime + actionSegmentDuration(it) }?.toFloat() ?: 0f
        }
    val hasDefaultPreviewCamera: Boolean
        get() = defaultPreviewCamera != null
    val canGoBack: Boolean
        get() = assetHistoryIndex > 0
    /**
     * Forward is possible only when the index lies before the last entry; an empty history has
     * last index -1, so the range is empty and this is false.
     */
    val canGoForward: Boolean
        get() = assetHistoryIndex in 0..<assetHistory.lastIndex
    val assetHistorySnapshot: List<String>
        get() = assetHistory.toList()
    val canUndo: Boolean
        get() = undoStack.isNotEmpty()
    val canRedo: Boolean
        get() = redoStack.isNotEmpty()

    fun refreshReactionTables(): Result<Unit> = runCatching {
        reactionTableIdsCache = reactionTableStorage.listOfficialIds()
        reactionTableCache.clear()
        // Action ranges depend on reaction table data, so they are recomputed after the cache is
        // cleared. Any storage failure is captured in the Result instead of being thrown.
        if (activeActionId != null) refreshActionTimelineRanges()
    }

    fun selectAnimation(name: String): Boolean = selectAnimation(name, recordHistory = true)

    fun renameActiveAction(actionId: String, nextActionId: String) {
        // Only the currently open action is renamed; a stale id is ignored.
        if (activeActionId != actionId) return
        activeActionId = nextActionId
    }

    fun openAction(
        id: String,
        segments: List<ActionAnimationSegment>,
        blend: ActionBlendConfig,
        rootMotion: ActionRootMotionConfig,
        actionNodes: List<AnimationEditorNotifyNode>,
        slotId: String?,
        tagRules: ActionTagRuleAsset,
        headLook: ActionHeadLookConfig,
        camera: ActionCameraConfig
    ): Boolean {
        val previewAnimations = segments.map { actionSegmentPreviewAnimationName(it) }
        // 优先选第一个带预览动画的切片作为默认。
        previewAnimations.firstOrNull { it != null }
            ?.let { selectAnimation(it, recordHistory = true) }
        // Offsets are kept as given when any segment has no preview animation, since those
        // segments cannot be re-laid end to end. An empty segment list always takes the
        // normalizing path.
        val preserveTimelineOffsets = segments.isNotEmpty() && previewAnimations.any { it == null }
        activeActionId = id
        actionSegments = if (preserveTimelineOffsets) {
            segments
        } else {
            normalizeActionSegmentStarts(segments)
        }
        actionBlend = if (preserveTimelineOffsets) blend else blend.withReconciledTimelineLength(timelineLength)
        // Data-class inequality here means reconciliation changed the stored blend, so the
        // repaired value differs from what was loaded and must be saved.
        val repairedStaleBlendCurve = actionBlend != blend
        actionRootMotion = if (preserveTimelineOffsets) {
            // On the preserve path no reconciliation runs; only a curve with no keys is dropped to
            // null, so an empty curve still counts as a repair below.
            rootMotion.copy(weightCurve = rootMotion.weightCurve?.takeIf { it.keys.isNotEmpty() })
        } else {
            rootMotion.withReconciledTimelineLength(timelineLength)
        }
        val repairedStaleRootMotionCurve = actionRootMotion != rootMotion
        actionHeadLook = if (preserveTimelineOffsets) {
            headLook.copy(animationWeightCurve = headLook.animationWeightCurve?.takeIf { it.keys.isNotEmpty() })
        } else {
            // When normalizing and the timeline has positive length, a head-look curve that is
            // still null after reconciliation falls back to one derived from the overall curve. A
            // zero-length timeline keeps the null curve.
            headLook.withReconciledTimelineLength(timelineLength).let { result ->
                if (timelineLength <= 0f || result.animationWeightCurve != null) result
                else result.copy(animationWeightCurve = defaultOptionalActionCurveFromOverall())
            }
        }
        val repairedStaleHeadLookCurve = actionHeadLook != headLook
        actionCamera = if (preserveTimelineOffsets) {
            camera.copy(weightCurve = camera.weightCurve?.takeIf { it.keys.isNotEmpty() })
        } else {
            camera.withReconciledTimelineLength(timelineLength)
        }
        val repairedStaleCameraCurve = actionCamera != camera
        actionSlotId = slotId
        actionTagRules = tagRules.normalized()
        selectedActionSegmentId = null
        // The node list is copied, so later edits do not write through to the caller's list.
        nodes = actionNodes.toMutableList()
        // Track count is the highest track index plus one, so gaps still get named tracks. With no
        // nodes this gives a single "Track 0"; nodes on tracks 0 and 3 give four names.
        trackNames = List((nodes.maxOfOrNull { it.trackIndex } ?: 0) + 1) { "Track $it" }
        selectedNodeGuids.clear()
        selectedTrackIndex = null
        scrubTime = 0f
        resetTimelineRanges()
        // Opening an action starts a fresh undo history; snapshots from the previous document must
        // not be applied to this one.
        resetUndoHistory()
        // Any repaired curve marks the document dirty after the undo history is reset, so the
        // repair is saved but cannot be undone back to the stale curve.
        if (repairedStaleBlendCurve || repairedStaleRootMotionCurve || repairedStaleHeadLookCurve || repairedStaleCameraCurve) {
            markDirty()
        }
        return true
    }

    internal fun setSelectedActionAssetId(id: String?) {
        centralSelection.selectActionAsset(id)
    }

    internal fun setSelectedNotificationAssetId(id: String?) {
        centralSelection.selectNotificationAsset(id)
    }

}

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

class AnimationEditorDocument private constructor(
    private val animationSet: AnimationClipSet,
    private var currentAnimationName: String,
) {
    private var activeActionId: String? = null
    private var actionSegments: List<ActionAnimationSegment> = emptyList()
    private var actionBlend: ActionBlendConfig = ActionBlendConfig()
    private var actionRootMotion: ActionRootMotionConfig = ActionRootMotionConfig()
    private var actionHeadLook: ActionHeadLookConfig = ActionHeadLookConfig()
    private var actionCamera: ActionCameraConfig = ActionCameraConfig()
    private var actionTagRules: ActionTagRuleAsset = ActionTagRuleAsset()
    private var selectedActionSegmentId: UUID? = null
    /**
     * Non-null values are picked up when the constructor runs, which is why these must come before
     * init. The constructor fails if the name is not in the set.
     */
    private var selectedAssetName: String = currentAnimationName
    private var currentAnimation: AnimationClip = animationSet.getAnimation(currentAnimationName)
        ?: error("Missing animation clip for GUID editor: $currentAnimationName")
    private var nodes: List<AnimationEditorNotifyNode> = emptyList()
    private var selectedNodeGuids: MutableSet<UUID> = mutableSetOf()
    private var selectedTrackIndex: Int? = null
    private var selectedBone: String? = null
    private var scrubTime: Float = 0f
    private var viewStart: Float = 0f
    private var viewEnd: Float = 5f
    private var playbackMode: AnimationEditorPlaybackMode = AnimationEditorPlaybackMode.STOPPED
    private var loop: Boolean = false
    private var timelineSearchQuery: String = ""
    private var previewViewMode: AnimationEditorPreviewViewMode = AnimationEditorPreviewViewMode.PERSPECTIVE
    private var previewCameraMode: AnimationEditorPreviewCameraMode = AnimationEditorPreviewCameraMode.ROOT_MOTION
    private var previewProjection: AnimationEditorPreviewProjection =
        AnimationEditorPreviewProjection.PERSPECTIVE
    private var previewCharacterMode: AnimationEditorPreviewCharacterMode =
        AnimationEditorPreviewCharacterMode.BASE_MODEL
    private var previewLodMode: AnimationEditorPreviewLodMode = AnimationEditorPreviewLodMode.AUTO
    private var previewOrbitBone: String? = null
    private var previewFloorOffset: Float = 0f
    private var previewCameraSpeed: Float = 3f
    private var previewTurnTable: Boolean = AnimationEditorPreviewSessionPreferences.isTurnTableEnabled()
    private var editRevision: Long = 0L
    private val assetHistory: MutableList<String> = mutableListOf()
    /**
     * -1 means the history is empty; otherwise it points at the current entry in assetHistory.
     */
    private var assetHistoryIndex: Int = -1
    private val declaredNotifyNames: LinkedHashSet<ManagedNotifyName> = linkedSetOf()
    private var defaultPreviewCamera: PreviewCameraSnapshot? = null

    private val previewShowFlags: LinkedHashSet<AnimationEditorPreviewShowFlag> = linkedSetOf(
        AnimationEditorPreviewShowFlag.MESH,
        AnimationEditorPreviewShowFlag.BONES,
    )

    /**
     * The first bone is the default selection; it is null when the clip has no bones.
     */
    init {
        if (AnimationEditorPreviewSessionPreferences.areNotifiesVisible()) {
            previewShowFlags.add(AnimationEditorPreviewShowFlag.NOTIFIES)
        }
        selectedBone = bones.firstOrNull()
    }

    fun setPreviewViewMode(mode: AnimationEditorPreviewViewMode) {
        previewViewMode = mode
    }

    fun cyclePreviewViewMode() {
        val values = AnimationEditorPreviewViewMode.entries
        previewViewMode = values[(previewViewMode.ordinal + 1) % values.size]
    }

    /**
     * Returns false only for ORBIT_BONE when no bone can be found. The mode is still set in that
     * case, with a null orbit bone. An orbit bone that is still valid is kept rather than replaced
     * by the selection.
     */
    fun setPreviewCameraMode(mode: AnimationEditorPreviewCameraMode): Boolean {
        previewCameraMode = mode
        if (mode == AnimationEditorPreviewCameraMode.ORBIT_BONE && !bones.contains(previewOrbitBone)) {
            previewOrbitBone = selectedBone ?: bones.firstOrNull()
        }
        return mode != AnimationEditorPreviewCameraMode.ORBIT_BONE || previewOrbitBone != null
    }

    fun cyclePreviewCameraMode() {
        val values = AnimationEditorPreviewCameraMode.entries
        // This goes through the setter so that cycling into ORBIT_BONE also picks an orbit bone.
        setPreviewCameraMode(values[(previewCameraMode.ordinal + 1) % values.size])
    }

    fun setPreviewProjection(projection: AnimationEditorPreviewProjection) {
        previewProjection = projection
    }

    fun cyclePreviewProjection() {
        val values = AnimationEditorPreviewProjection.entries
        previewProjection = values[(previewProjection.ordinal + 1) % values.size]
    }

    fun setPreviewCharacterMode(mode: AnimationEditorPreviewCharacterMode) {
        previewCharacterMode = mode
    }

    fun setPreviewLodMode(mode: AnimationEditorPreviewLodMode) {
        previewLodMode = mode
    }

    fun cyclePreviewLodMode() {
        val values = AnimationEditorPreviewLodMode.entries
        previewLodMode = values[(previewLodMode.ordinal + 1) % values.size]
    }

    fun isPreviewShowFlagEnabled(flag: AnimationEditorPreviewShowFlag): Boolean = flag in previewShowFlags

    /**
     * add returns false when the flag is already present, which turns the call into a toggle. Only
     * NOTIFIES is written to the session preferences; the other flags last only for this document.
     */
    fun togglePreviewShowFlag(flag: AnimationEditorPreviewShowFlag): Boolean {
        if (!previewShowFlags.add(flag)) {
            previewShowFlags.remove(flag)
        }
        val enabled = flag in previewShowFlags
        if (flag == AnimationEditorPreviewShowFlag.NOTIFIES) {
            AnimationEditorPreviewSessionPreferences.setNotifiesVisible(enabled)
        }
        return enabled
    }

    /**
     * Enum constants are listed in declaration order, not toggle order, so NOTIFIES gives
     * "Notifies" and a name like FOO_BAR gives "Foo bar".
     */
    fun previewShowFlagSummary(): String = AnimationEditorPreviewShowFlag.entries
        .filter(::isPreviewShowFlagEnabled)
        .joinToString(", ") { it.name.lowercase().replace('_', ' ').replaceFirstChar(Char::titlecase) }

    /**
     * NaN and infinities are rejected and false is returned; finite values are clamped to [-2, 2],
     * so 5 gives 2 and still returns true.
     */
    fun setPreviewFloorOffset(value: Float): Boolean {
        if (value.isNaN() || value.isInfinite()) return false
        previewFloorOffset = value.coerceIn(-2f, 2f)
        return true
    }

    /**
     * A nudge past the limit clamps to the limit, for example 1.9 + 0.5 becomes 2.
     */
    fun nudgePreviewFloorOffset(delta: Float): Boolean = setPreviewFloorOffset(previewFloorOffset + delta)

    /**
     * Finite values are clamped to [0.1, 8], so 0 gives 0.1.
     */
    fun setPreviewCameraSpeed(value: Float): Boolean {
        if (value.isNaN() || value.isInfinite()) return false
        previewCameraSpeed = value.coerceIn(0.1f, 8f)
        return true
    }

    fun nudgePreviewCameraSpeed(delta: Float): Boolean = setPreviewCameraSpeed(previewCameraSpeed + delta)

    fun togglePreviewTurnTable() {
        previewTurnTable = !previewTurnTable
    }

    fun savePreviewCameraAsDefault(): Boolean {
        val snapshot = currentPreviewCameraSnapshot() ?: return false
        defaultPreviewCamera = snapshot
        return true
    }

    /**
     * A saved orbit snapshot whose bone is gone from the current clip is refused as a whole rather
     * than partly applied. Offset and speed are clamped again to the same ranges the setters use.
     */
    fun jumpToDefaultPreviewCamera(): Boolean {
        val snapshot = defaultPreviewCamera ?: return false
        if (snapshot.cameraMode == AnimationEditorPreviewCameraMode.ORBIT_BONE &&
            snapshot.orbitBone !in bones
        ) {
            return false
        }
        previewCameraMode = snapshot.cameraMode
        previewProjection = snapshot.projection
        previewOrbitBone = snapshot.orbitBone?.takeIf { bones.contains(it) }
        previewFloorOffset = snapshot.floorOffset.coerceIn(-2f, 2f)
        previewCameraSpeed = snapshot.cameraSpeed.coerceIn(0.1f, 8f)
        return true
    }

    fun clearDefaultPreviewCamera(): Boolean {
        if (defaultPreviewCamera == null) return false
        defaultPreviewCamera = null
        return true
    }

    fun setPreviewOrbitBone(name: String): Boolean {
        if (!bones.contains(name)) return false
        previewOrbitBone = name
        previewCameraMode = AnimationEditorPreviewCameraMode.ORBIT_BONE
        return true
    }

    fun focusCameraOnSelectedBone(): Boolean {
        val bone = selectedBone ?: return false
        return setPreviewOrbitBone(bone)
    }

    /**
     * The index moves before the load with recordHistory false, so walking the history never
     * appends to it. If the stored name no longer loads, the index still moves and false is
     * returned.
     */
    fun openPreviousAsset(): Boolean {
        if (!canGoBack) return false
        assetHistoryIndex--
        return selectAnimation(assetHistory[assetHistoryIndex], recordHistory = false)
    }

    fun openNextAsset(): Boolean {
        if (!canGoForward) return false
        assetHistoryIndex++
        return selectAnimation(assetHistory[assetHistoryIndex], recordHistory = false)
    }

    /**
     * Returns false and changes nothing when the set has no clip by that name. Otherwise it resets
     * all action and selection state to defaults for the new clip. History is pushed only after
     * the switch succeeds, so an unknown name is never recorded. Undo history is cleared because
     * edits from the old clip cannot apply to the new one.
     */
    private fun selectAnimation(name: String, recordHistory: Boolean): Boolean {
        val next = animationSet.getAnimation(name) ?: return false
        activeActionId = null
        actionSegments = emptyList()
        actionBlend = ActionBlendConfig()
        actionRootMotion = ActionRootMotionConfig()
        actionHeadLook = ActionHeadLookConfig()
        actionCamera = ActionCameraConfig()
        actionTagRules = ActionTagRuleAsset()
        selectedActionSegmentId = null
        currentAnimationName = name
        selectedAssetName = name
        currentAnimation = next
        scrubTime = 0f
        viewStart = 0f
        viewEnd = 5f
        resetTimelineRanges()
        // Looping follows the clip's own setting on every switch; only AnimationLoop.TRUE enables
        // it.
        loop = next.loop == AnimationLoop.TRUE
        playbackMode = AnimationEditorPlaybackMode.STOPPED
        selectedNodeGuids.clear()
        selectedTrackIndex = null
        selectedBone = bones.firstOrNull()
        // The orbit bone is kept if the new clip still has it, otherwise it falls back to the new
        // first bone, or null when the clip has no bones.
        if (previewOrbitBone !in bones) {
            previewOrbitBone = selectedBone
        }
        clearCurveSelection()
        clearNotifyNameSelection()
        clearFindReplace()
        reloadCurrentNodes()
        if (recordHistory) pushAssetHistory(name)
        resetUndoHistory()
        // The revision is bumped last, after every reset, so anything that reacts to it sees the
        // finished state.
        editRevision++
        return true
    }

    /**
     * The result keeps node order, not selection order, so selectedNode is the earliest selected
     * node in the list.
     */
    fun selectedNodes(): List<AnimationEditorNotifyNode> = nodes.filter { it.guid in selectedNodeGuids }

    fun selectedNode(): AnimationEditorNotifyNode? = selectedNodes().firstOrNull()

    /**
     * Declared names are listed even when no node uses them, with a count of 0. Blank node names
     * are neither counted nor listed. Results are sorted by node type name, then by name.
     */
    fun notifyNameItems(): List<AnimationEditorNotifyNameItem> {
        val counts = nodes.asSequence()
            .filter { it.name.isNotBlank() }
            .groupingBy { ManagedNotifyName(it.nodeType, it.name) }
            .eachCount()
        val names = linkedSetOf<ManagedNotifyName>().apply {
            addAll(declaredNotifyNames)
            addAll(counts.keys)
        }
        return names.map { ref ->
            AnimationEditorNotifyNameItem(
                nodeType = ref.nodeType,
                name = ref.name,
                usageCount = counts[ref] ?: 0,
            )
        }.sortedWith(
            compareBy<AnimationEditorNotifyNameItem>({ it.nodeType.name }, { it.name })
        )
    }

    /**
     * The text filter is case-insensitive, and a blank query matches everything.
     */
    fun filteredNotifyNameItems(): List<AnimationEditorNotifyNameItem> = notifyNameItems().asSequence()
        .filter { filter == AnimationEditorNotifyNameFilter.ALL || it.nodeType == filter.nodeType }
        .filter { query.isBlank() || it.name.contains(query, ignoreCase = true) }
        .toList()

    fun timelineRows(): List<AnimationEditorTimelineRow> {
        val rows = mutableListOf<AnimationEditorTimelineRow>()
        // The curves root is always listed first.
        val roots = listOf(AnimationEditorTimelineRoot.CURVES) +
            AnimationEditorTimelineRoot.entries.filterNot { it == AnimationEditorTimelineRoot.CURVES }
        for (root in roots) {
            // Segment rows exist only while an action is active; plain clips have no segments.
            if (root == AnimationEditorTimelineRoot.ANIMATION_SEGMENTS && activeActionId == null) continue
            val children = timelineChildren(root)
            val rootMatches = timelineQueryMatches(root.label)
            val visibleChildren = children.filter { child ->
                timelineSearchQuery.isBlank() || rootMatches ||
                    timelineQueryMatches(child.label) ||
                    (child.notifyTrackIndex?.let(::notifyTrackMatchesTimelineSearch) == true)
            }
            // The segments root never gets a ROOT row or child rows: when it is visible it
            // collapses into one row, built from its first child but relabelled with the root
            // label and index 0. If it has no children, nothing is added even when the search
            // matches.
            if (root == AnimationEditorTimelineRoot.ANIMATION_SEGMENTS) {
                if (timelineSearchQuery.isBlank() || rootMatches || visibleChildren.isNotEmpty()) {
                    children.firstOrNull()?.let { rows.add(it.copy(label = root.label, index = 0)) }
                }
                continue
            }
            if (timelineSearchQuery.isBlank() || rootMatches || visibleChildren.isNotEmpty()) {
                // The first curve is shown inline on the root row and skipped among the children.
                val inlineCurve = if (root == AnimationEditorTimelineRoot.CURVES) children.firstOrNull() else null
                rows.add(
                    AnimationEditorTimelineRow(
                        kind = AnimationEditorTimelineRowKind.ROOT,
                        label = root.label,
                        root = root,
                        curveName = inlineCurve?.curveName,
                    ),
                )
                // A non-blank search forces matching roots open so that hits stay visible even
                // under a collapsed root.
                if (isTimelineRootExpanded(root) || timelineSearchQuery.isNotBlank()) {
                    // A search that matches the root label shows every child, not just the
                    // children whose own labels match.
                    val expanded = if (rootMatches && timelineSearchQuery.isNotBlank()) children else visibleChildren
                    // Children with the same curve name as the inline curve are dropped so that
                    // curve is not listed twice.
                    rows.addAll(expanded.filterNot { inlineCurve != null && it.curveName == inlineCurve.curveName })
                }
            }
        }
        return rows
    }
}

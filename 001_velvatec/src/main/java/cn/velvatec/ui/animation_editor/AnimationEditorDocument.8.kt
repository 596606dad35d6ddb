package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.asset.ActionBlendInterpolation
import cn.velvatec.effect.particle.api.NormalizedScalarCurve
import java.util.UUID
import kotlin.math.abs

class AnimationEditorDocument {
    private var activeActionId: String? = null

    private val centralSelection: AnimationEditorCentralSelection

    private var actionBlend: ActionBlendConfig

    private var selectedActionSegmentId: UUID? = null
    private var nodes = mutableListOf<AnimationEditorNotifyNode>()
    private var trackNames = mutableListOf<String>()
    private var selectedNodeGuids = linkedSetOf<UUID>()
    private var selectedTrackIndex: Int? = null
    private var selectedBone: String? = null
    private var selectedCurveName: String? = null
    private var scrubTime: Float = 0.0f
    private var timelineSearchQuery: String = ""

    /**
     * A blank query matches no row, so nothing is highlighted while the search field is empty; a
     * row matches on its label, its notify track, or its curve name.
     */
    fun timelineRowMatchesSearch(row: AnimationEditorTimelineRow): Boolean {
        if (timelineSearchQuery.isBlank()) return false
        return timelineQueryMatches(row.label)
            || row.notifyTrackIndex?.let { notifyTrackMatchesTimelineSearch(it) } == true
            || row.curveName?.let { timelineQueryMatches(it) } == true
    }

    var selectedNotifyNameType: AnimationEditorNodeType? = null
        private set

    var selectedNotifyName: String? = null
        private set

    var findReplaceType: AnimationEditorNodeType? = null
        private set

    var findReplaceSearch: String = ""
        private set

    var findReplaceReplacement: String = ""
        private set

    fun selectedNotifyNameItem(): AnimationEditorNotifyNameItem? {
        val type = selectedNotifyNameType ?: return null
        val name = selectedNotifyName ?: return null
        return notifyNameItems().firstOrNull { it.nodeType == type && it.name == name }
    }

    /**
     * A selected notify name takes precedence over a selected node as the find source.
     */
    fun prepareFindReplaceFromSelection(): Boolean {
        selectedNotifyNameItem()?.let { item ->
            return prepareFindReplace(item.nodeType, item.name)
        }
        val selectedNode = selectedNode() ?: return false
        return prepareFindReplace(selectedNode.nodeType, selectedNode.name)
    }

    fun prepareFindReplace(type: AnimationEditorNodeType, name: String): Boolean {
        if (type !in FIND_REPLACE_NODE_TYPES) {
            return false
        }
        findReplaceType = type
        findReplaceSearch = name.trim()
        // An existing replacement is kept so repeated prepares do not wipe what the user typed;
        // only a blank one is seeded with the search text.
        if (findReplaceReplacement.isBlank()) {
            findReplaceReplacement = findReplaceSearch
        }
        // Returns false when the trimmed name is blank, even though the type and search fields
        // were already updated.
        return findReplaceSearch.isNotBlank()
    }

    fun findReplaceReferences(): List<AnimationEditorNotifyNode> {
        val type = findReplaceType ?: return emptyList()
        if (findReplaceSearch.isBlank()) {
            return emptyList()
        }
        // Matching is exact and case-sensitive against the trimmed search text, so a node whose
        // name has surrounding spaces is not found.
        return nodes.filter { it.nodeType == type && it.name == findReplaceSearch }
    }

    fun activeNotifyNodesAt(time: Float = scrubTime): List<AnimationEditorNotifyNode> {
        // The time is clamped first so a scrub position past either end still reports nodes at the
        // boundary.
        val safeTime = clampTime(time)
        return nodes
            .filter { node ->
                when (node.nodeType) {
                    // State nodes are active on a closed interval, so both the start and end
                    // instants count.
                    AnimationEditorNodeType.NOTIFY_STATE -> safeTime >= node.startTime && safeTime <= node.endTime
                    // Point nodes count as active within one frame at 60 fps.
                    AnimationEditorNodeType.NOTIFY,
                    AnimationEditorNodeType.SYNC_MARKER -> abs(node.startTime - safeTime) <= 1.0f / 60.0f
                }
            }
            .sortedWith(
                compareBy<AnimationEditorNotifyNode> { it.nodeType.ordinal }
                    .thenBy { it.startTime },
            )
    }

    fun replaceFindReplaceSelection(): Int = replaceFindReplaceReferences(selectedOnly = true)

    fun replaceAllFindReplaceReferences(): Int = replaceFindReplaceReferences(selectedOnly = false)

    fun selectOnly(guid: UUID?) {
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        selectedActionSegmentId = null
        selectedNodeGuids.clear()
        guid?.let { selectedNodeGuids += it }
        selectedTrackIndex = null
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
    }

    fun toggleSelection(guid: UUID) {
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        // A guid already in the set is removed, so calling twice restores the prior selection; the
        // action segment selection is left as is here.
        if (!selectedNodeGuids.add(guid)) {
            selectedNodeGuids.remove(guid)
        }
        selectedTrackIndex = null
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
    }

    fun selectNodes(guids: Iterable<UUID>) {
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        // Guids not present in the document are dropped, so the selection never references missing
        // nodes; the linked set keeps the caller's order without duplicates.
        val knownGuids = nodes.mapTo(linkedSetOf()) { it.guid }
        selectedNodeGuids.clear()
        selectedNodeGuids.addAll(guids.filter(knownGuids::contains))
        selectedTrackIndex = null
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
    }

    fun selectAllNodes(): Int {
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        selectedNodeGuids.clear()
        selectedNodeGuids.addAll(nodes.map { it.guid })
        selectedTrackIndex = null
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
        // Returns the count after adding, so duplicate guids among nodes are counted once.
        return selectedNodeGuids.size
    }

    fun selectTrack(trackIndex: Int): Boolean {
        // An out-of-range index leaves every selection untouched and returns false.
        if (trackIndex !in trackNames.indices) return false
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        selectedActionSegmentId = null
        selectedNodeGuids.clear()
        selectedTrackIndex = trackIndex
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
        return true
    }

    fun selectedTrackName(): String? = selectedTrackIndex?.let { index -> trackNames.getOrNull(index) }

    fun selectNotifyName(type: AnimationEditorNodeType, name: String): Boolean {
        // Only managed notify types with an existing name can be selected; otherwise state is
        // unchanged.
        if (type !in MANAGED_NOTIFY_TYPES || !notifyNameExists(type, name)) {
            return false
        }
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        selectedActionSegmentId = null
        selectedNodeGuids.clear()
        selectedTrackIndex = null
        selectedBone = null
        clearCurveSelection()
        selectedNotifyNameType = type
        selectedNotifyName = name
        return true
    }

    fun selectCurve(name: String, preserveBoneSelection: Boolean = false): Boolean {
        if (curveItem(name) == null) return false
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        val particleCurve = particleGlowCurveByName(name) != null
        selectedActionSegmentId = null
        selectedCurveName = name
        if (!preserveBoneSelection) selectedBone = null
        // Particle glow curves belong to a node, so the node selection is kept for them and
        // cleared for every other curve.
        if (!particleCurve) selectedNodeGuids.clear()
        selectedTrackIndex = null
        clearNotifyNameSelection()
        return true
    }

    internal fun selectParticleGlowCurve(
        nodeGuid: UUID,
        channel: AnimationEditorParticleGlowCurveChannel,
    ): Boolean {
        val node = nodes.firstOrNull { it.guid == nodeGuid && it.typedNotifyType == "dbe:particle_effect_window" }
            ?: return false
        // The owning node is selected before the curve so selectCurve, which keeps node selection
        // for particle curves, leaves exactly this node selected.
        selectedNodeGuids.clear()
        selectedNodeGuids += node.guid
        return selectCurve(particleGlowCurveName(node.guid, channel))
    }

    fun selectActionBlendCurve(): Boolean {
        // Without an active action there is no blend curve name to select.
        if (activeActionId == null) return false
        return selectCurve(actionBlendCurveName())
    }

    val isActionBlendCurveSelected: Boolean
        get() = activeActionId != null && selectedCurveName == actionBlendCurveName()

    val isActionWeightCurveSelected: Boolean
        get() = selectedCurveName?.let { actionWeightCurveByName(it) } != null

    fun isActionWeightCurve(name: String): Boolean = actionWeightCurveByName(name) != null

    val isCurveInterpolationEditableSelected: Boolean
        get() = isActionWeightCurveSelected || selectedParticleGlowCurve() != null

    internal fun curveValueRange(name: String): CurveValueRange? = particleGlowCurveByName(name)?.let {
        // Particle glow values range from zero up to the curve's intensity; other curves return
        // null and have no fixed range.
        CurveValueRange(0.0f, particleGlowCurveIntensity(it))
    }

    fun cycleSelectedCurveInterpolation(): Boolean {
        // A particle glow curve wins over an action weight curve; only the interpolation changes
        // and the keys are reused.
        selectedParticleGlowCurve()?.let { selected ->
            val values = NormalizedScalarCurve.Interpolation.entries
            val next = NormalizedScalarCurve(
                values[(selected.curve.interpolation.ordinal + 1) % values.size],
                selected.curve.keys,
            )
            return updateParticleGlowCurve(selected, next)
        }
        val config = selectedActionWeightCurve() ?: return false
        val values = ActionBlendInterpolation.entries
        updateSelectedActionWeightCurve(
            config.copy(interpolation = values[(config.interpolation.ordinal + 1) % values.size]),
        )
        // The particle branch reports its own result from updateParticleGlowCurve, while the
        // weight branch marks the document dirty here and always returns true.
        markDirty()
        return true
    }

    fun selectedCurveInterpolationLabel(): String = selectedParticleGlowCurve()?.curve?.interpolation?.let {
        when (it) {
            NormalizedScalarCurve.Interpolation.LINEAR -> aeText("curve.interpolation.linear")
            NormalizedScalarCurve.Interpolation.SMOOTH -> aeText("curve.interpolation.smooth")
            NormalizedScalarCurve.Interpolation.STEP -> aeText("curve.interpolation.step")
        }
    } ?: when (selectedActionWeightCurve()?.interpolation ?: actionBlend.interpolation) {
        ActionBlendInterpolation.LINEAR -> aeText("curve.interpolation.linear")
        ActionBlendInterpolation.SMOOTH -> aeText("curve.interpolation.smooth")
        ActionBlendInterpolation.STEP -> aeText("curve.interpolation.step")
    }

    fun selectedCurveItem(): AnimationEditorCurveItem? = selectedCurveName?.let(::curveItem)

    /**
     * Key times are looked up in order: particle glow curve, action weight curve resolved over the
     * timeline length, then bone curve; none yields an empty list.
     */
    fun selectedCurveKeyTimes(): List<Float> = selectedParticleGlowCurve()?.let(::particleGlowCurveKeyTimes)
        ?: selectedActionWeightCurve()?.resolvedKeys(timelineLength)?.map { it.time.toFloat() }
        ?: selectedCurveBone()?.let(::curveKeyTimes)
        ?: emptyList()

}

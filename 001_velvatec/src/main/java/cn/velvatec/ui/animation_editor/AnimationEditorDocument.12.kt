package cn.velvatec.ui.animation_editor

import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import java.util.UUID

class AnimationEditorDocument {

    private var activeActionId: String? = null
    private lateinit var nodes: MutableList<AnimationEditorNotifyNode>
    private lateinit var trackNames: MutableList<String>
    private lateinit var selectedNodeGuids: MutableSet<UUID>
    private var selectedTrackIndex: Int? = null
    private var selectedBone: String? = null

    private val declaredNotifyNames = LinkedHashSet<ManagedNotifyName>()

    fun addNodeWithManagedName(type: AnimationEditorNodeType, name: String, time: Float, trackIndex: Int): AnimationEditorNotifyNode? {
        if (type !in MANAGED_NOTIFY_TYPES) return null
        val safeName = normalizeManagedNotifyName(name) ?: return null
        // The stored spelling of an already declared name is reused, matched without regard to
        // case. A name that has not been declared returns null, and no node is created.
        val existing = notifyNameItems().firstOrNull { it.nodeType == type && it.name.equals(safeName, true) }?.name ?: return null
        return addNodeInternal(type, existing, time, trackIndex)
    }

    private fun addNodeInternal(type: AnimationEditorNodeType, name: String, time: Float, trackIndex: Int): AnimationEditorNotifyNode {
        ensureTrack(trackIndex)
        val safeTime = clampTime(time)
        val safeTrack = trackIndex.coerceAtLeast(0)
        val node = AnimationEditorNotifyNode(
            UUID.randomUUID(),
            name,
            type,
            safeTrack,
            safeTime,
            duration = 0.033333335f.coerceAtMost((timelineLength - safeTime).coerceAtLeast(0.033333335f)),
            typedNotifyType = when (type) {
                AnimationEditorNodeType.NOTIFY_STATE -> "AnimNotify.State"
                AnimationEditorNodeType.NOTIFY -> "// notify:$name"
                AnimationEditorNodeType.SYNC_MARKER -> ""
            }
        )
        nodes += node
        // The new node becomes the only selection, and every other kind of selection is cleared.
        selectedNodeGuids.clear()
        selectedNodeGuids += node.guid
        selectedTrackIndex = null
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
        markDirty()
        return node
    }

    fun createManagedNotifyName(type: AnimationEditorNodeType): AnimationEditorNotifyNameItem? {
        if (type !in MANAGED_NOTIFY_TYPES) return null
        // All changes to names and selection become one undo step. The finally block closes the
        // transaction even if a step throws.
        beginUndoTransaction()
        try {
            val base = if (type == AnimationEditorNodeType.SYNC_MARKER) "NewSyncMarker" else "NewNotify"
            val name = uniqueNotifyName(type, base)
            declaredNotifyNames += ManagedNotifyName(type, name)
            selectedNodeGuids.clear()
            selectedTrackIndex = null
            selectedBone = null
            clearCurveSelection()
            selectNotifyName(type, name)
            markDirty()
            return selectedNotifyNameItem()
        } finally {
            endUndoTransaction()
        }
    }

    fun duplicateSelectedAt(time: Float, trackIndex: Int): Int {
        val copied = selectedNodes()
        return pasteNodesAt(copied, time, trackIndex, AnimationEditorPasteMode.RELATIVE_TO_CURSOR)
    }

    fun pasteNodesDisabledReason(
        copied: List<AnimationEditorNotifyNode>,
        time: Float,
        trackIndex: Int,
        mode: AnimationEditorPasteMode = AnimationEditorPasteMode.RELATIVE_TO_CURSOR,
    ): String? {
        if (copied.isEmpty()) return aeText("paste.nodes.empty_clipboard")
        if (!time.isFinite()) return aeText("paste.time_invalid")
        if (trackIndex < 0) return aeText("paste.track_invalid")
        val duration = timelineLength.coerceAtLeast(0f)
        // Offsets are measured from the earliest start and the lowest track, so the group keeps
        // its shape. For example, starts 1.2 and 1.5 pasted at cursor 3.0 land at 3.0 and 3.5.
        val minStart = copied.minOf { it.startTime }
        val minTrack = copied.minOf { it.trackIndex }
        val starts = copied.map { node ->
            when (mode) {
                AnimationEditorPasteMode.RELATIVE_TO_CURSOR -> time + (node.startTime - minStart)
                // Every node starts at the cursor time, but tracks still keep their relative
                // offsets.
                AnimationEditorPasteMode.ABSOLUTE_TIME -> time
                AnimationEditorPasteMode.ORIGINAL_TIME -> node.startTime
            }
        }
        if (starts.any { !it.isFinite() || it < 0f || it > duration }) {
            return aeText("paste.nodes.outside_length")
        }
        // A notify state must also end inside the timeline; 0.0001 of slack keeps a state that
        // ends exactly on the end from being refused by float rounding. For example, start 0.9
        // plus duration 0.1 on a length of 1.0 may sum to 1.0000001.
        copied.zip(starts).forEach { (node, start) ->
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE && start + node.duration > duration + 0.0001f) {
                return aeText("paste.nodes.state_past_end")
            }
        }
        val tracks = copied.map { node ->
            when (mode) {
                AnimationEditorPasteMode.RELATIVE_TO_CURSOR,
                AnimationEditorPasteMode.ABSOLUTE_TIME ->
                    trackIndex + (node.trackIndex - minTrack)

                AnimationEditorPasteMode.ORIGINAL_TIME -> node.trackIndex
            }
        }
        if (tracks.any { it < 0 }) {
            return aeText("paste.nodes.invalid_track")
        }
        return null
    }

    fun pasteNodesAt(
        copied: List<AnimationEditorNotifyNode>,
        time: Float,
        trackIndex: Int,
        mode: AnimationEditorPasteMode = AnimationEditorPasteMode.RELATIVE_TO_CURSOR,
        appendCopySuffix: Boolean = false,
    ): Int {
        // The checks run first so a paste places all nodes or none. Nothing is selected, changed
        // or marked dirty when any node would land outside the timeline or on a negative track.
        if (pasteNodesDisabledReason(copied, time, trackIndex, mode) != null) return 0
        val minStart = copied.minOf { it.startTime }
        val minTrack = copied.minOf { it.trackIndex }
        val safeTime = clampTime(time)
        val safeTrack = trackIndex.coerceAtLeast(0)
        selectedNodeGuids.clear()
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
        copied.forEach { node ->
            val startTime = when (mode) {
                AnimationEditorPasteMode.RELATIVE_TO_CURSOR -> safeTime + (node.startTime - minStart)
                AnimationEditorPasteMode.ABSOLUTE_TIME -> safeTime
                AnimationEditorPasteMode.ORIGINAL_TIME -> node.startTime
            }
            val nextTrack = when (mode) {
                AnimationEditorPasteMode.RELATIVE_TO_CURSOR,
                AnimationEditorPasteMode.ABSOLUTE_TIME ->
                    safeTrack + (node.trackIndex - minTrack)

                AnimationEditorPasteMode.ORIGINAL_TIME -> node.trackIndex
            }.coerceAtLeast(0)
            val isActionSection = node.isActionSection
            // Only non-section nodes that are plain notifies, or whose typed notify type the
            // standard registry says supports a graph, get a new graph reference. The rest get an
            // empty reference.
            val supportsGraph = !isActionSection &&
                (node.nodeType == AnimationEditorNodeType.NOTIFY || ActionWindowTypeRegistry.standard().supportsNotifyGraph(node.typedNotifyType))
            val newGuid = UUID.randomUUID()
            val newGraphRef = if (supportsGraph) UUID.randomUUID().toString() else ""
            val newName = if (isActionSection) {
                // Action sections always get a fresh unique name and track 0, whatever the mode or
                // the copy-suffix flag says.
                uniqueSectionName()
            } else if (appendCopySuffix) {
                "${node.name} 副本"
            } else {
                node.name
            }
            // The typed fields map is copied so that editing the pasted node does not change the
            // source node. The graph JSON is cleared here and carried through the tracker
            // registration instead.
            val pasted = node.copy(
                guid = newGuid,
                name = newName,
                trackIndex = if (isActionSection) 0 else nextTrack,
                startTime = clampTime(startTime),
                typedFields = LinkedHashMap(node.typedFields),
                notifyGraphRef = newGraphRef,
                notifyGraphJson = "",
                clipboardNotifyGraphJson = null
            )
            if (pasted.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                pasted.duration = clampNotifyStateDuration(pasted.startTime, pasted.duration)
            }
            if (!pasted.isActionSection) ensureTrack(pasted.trackIndex)
            nodes += pasted
            if (supportsGraph) {
                // The tracker pairs the old and new graph references so the source graph can be
                // copied under the new reference later. Registration happens after the node is
                // added.
                AnimationEditorNotifyGraphCopyTracker.register(
                    this,
                    AnimationEditorNotifyGraphCopy(
                        activeActionId = activeActionId,
                        oldGraphRef = node.notifyGraphRef,
                        newGraphRef = pasted.notifyGraphRef,
                        clipboardGraphJson = node.clipboardNotifyGraphJson
                    )
                )
            }
            selectedNodeGuids += pasted.guid
        }
        markDirty()
        // This is the number of nodes pasted, since the selection was cleared before the loop.
        return selectedNodeGuids.size
    }

    fun appendNotifyTrack(): Int {
        return insertNotifyTrack(trackNames.size)
    }

    fun insertNotifyTrackBefore(trackIndex: Int): Int {
        // The index is clamped into 0..size, so an out-of-range index appends or prepends instead
        // of failing.
        return insertNotifyTrack(trackIndex.coerceIn(0, trackNames.size))
    }

    fun renameSelectedTrack(value: String): Boolean {
        val index = selectedTrackIndex ?: return false
        return renameNotifyTrack(index, value)
    }

    fun renameNotifyTrack(trackIndex: Int, value: String): Boolean {
        if (trackIndex !in trackNames.indices) return false
        val safeName = value.trim()
        if (safeName.isBlank()) return false
        trackNames[trackIndex] = safeName
        markDirty()
        return true
    }

    fun deleteNotifyTrack(trackIndex: Int): Boolean {
        if (trackIndex !in trackNames.indices || trackNames.size <= 1) return false
        // A track that still holds non-section nodes cannot be deleted, and neither can the last
        // remaining track.
        if (nodes.any { !it.isActionSection && it.trackIndex == trackIndex }) return false
        trackNames.removeAt(trackIndex)
        // Nodes below the removed track move up one so their indices keep matching trackNames.
        // Action sections are skipped because they do not live on notify tracks.
        nodes.forEach { if (!it.isActionSection && it.trackIndex > trackIndex) it.trackIndex -= 1 }
        selectedTrackIndex = when {
            selectedTrackIndex == null -> null
            selectedTrackIndex == trackIndex -> null
            // When an earlier track is removed, the selection shifts down with its track. When the
            // selected track itself is removed, the selection is cleared.
            selectedTrackIndex!! > trackIndex -> selectedTrackIndex!! - 1
            else -> selectedTrackIndex
        }
        markDirty()
        return true
    }

    fun deleteSelectedTrackIfActive(): Boolean {
        return selectedTrackIndex?.let { deleteNotifyTrack(it) } ?: false
    }

    fun deleteSelected() {
        // An empty selection returns early so the document is not marked dirty.
        if (selectedNodeGuids.isEmpty()) return
        nodes.removeIf { it.guid in selectedNodeGuids }
        selectedNodeGuids.clear()
        clearNotifyNameSelection()
        markDirty()
    }

    companion object {
        private val MANAGED_NOTIFY_TYPES = setOf(AnimationEditorNodeType.NOTIFY, AnimationEditorNodeType.SYNC_MARKER)
    }

}

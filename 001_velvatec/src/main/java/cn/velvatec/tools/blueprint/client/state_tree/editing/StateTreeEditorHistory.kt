package cn.velvatec.tools.blueprint.client.state_tree.editing

import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorLabels

/**
 * Undo and redo for the state tree editor. Each step keeps the document as encoded JSON together
 * with the unsaved blueprint drafts. An edit is recorded after it happened: the state before it
 * (the baseline) goes on the undo stack and the current state becomes the new baseline. Edits
 * inside a batch make one step. At most [limit] steps are kept.
 */
class StateTreeEditorHistory(
    private val document: () -> StateTreeAuthoringDocument,
    private val setDocument: (StateTreeAuthoringDocument) -> Unit,
    private val currentTreeId: () -> String,
    private val resetTransientInteraction: () -> Unit,
    private val clearFieldFocus: () -> Unit,
    private val normalizeSelectionAfterDocumentChange: () -> Unit,
    private val resetInspectorCache: () -> Unit,
    private val markDirtyImmediate: () -> Unit,
    private val setStatus: (String, Boolean) -> Unit,
    private val captureSideState: () -> StateTreeEditorHistorySideState,
    private val applySideState: (StateTreeEditorHistorySideState) -> Unit,
    private val limit: Int,
) {
    /**
     * Data class equality compares the JSON and the side state. recordEdit relies on this to skip
     * edits that changed nothing.
     */
    private data class Snapshot(val json: String, val sideState: StateTreeEditorHistorySideState)

    private val undoSteps = ArrayDeque<Snapshot>()
    private val redoSteps = ArrayDeque<Snapshot>()
    /**
     * This is the snapshot taken after the last recorded edit, and the state the next edit is
     * compared with.
     */
    private var baseline: Snapshot? = null
    private var batchDepth = 0

    /** The current document becomes what the next edit is compared with; the steps are kept. */
    fun resetBaselineFromCurrentDocument() {
        baseline = capture()
    }

    /** Drops every step and takes the current document as the baseline. */
    fun clearHistoryFromCurrentDocument() {
        undoSteps.clear()
        redoSteps.clear()
        batchDepth = 0
        baseline = capture()
    }

    /** Records an edit that has just happened. Inside a batch it is recorded when the batch ends. */
    fun recordEdit() {
        if (batchDepth > 0) return
        val current = capture()
        val before = baseline
        baseline = current
        // A first edit without a baseline, or a mark that changed nothing, makes no step.
        if (before == null || before == current) return
        undoSteps.addLast(before)
        // The oldest steps are dropped once more than limit are kept.
        while (undoSteps.size > limit) undoSteps.removeFirst()
        // Any new edit makes the redo steps unreachable.
        redoSteps.clear()
    }

    fun beginBatch() {
        // Only the outermost begin takes a baseline, and only when none exists. Nested begins just
        // count.
        if (batchDepth++ == 0 && baseline == null) baseline = capture()
    }

    fun endBatch() {
        // An end without a matching begin is ignored, so the depth never goes negative.
        if (batchDepth == 0) return
        if (--batchDepth == 0) recordEdit()
    }

    fun undo(): Boolean = step(undoSteps, redoSteps, "status.nothing_to_undo")

    fun redo(): Boolean = step(redoSteps, undoSteps, "status.nothing_to_redo")

    private fun step(from: ArrayDeque<Snapshot>, to: ArrayDeque<Snapshot>, emptyKey: String): Boolean {
        val target = from.removeLastOrNull()
        if (target == null) {
            setStatus(StateTreeEditorLabels.text(emptyKey), false)
            return false
        }
        // The current baseline goes onto the opposite stack so this step can be reversed.
        to.addLast(baseline ?: capture())
        // Any open batch is dropped, so a later edit is not swallowed by a batch that will never
        // end.
        batchDepth = 0
        resetTransientInteraction()
        clearFieldFocus()
        setDocument(StateTreeAuthoringCodec.decode(target.json, currentTreeId()))
        applySideState(target.sideState)
        // The restored snapshot becomes the baseline, so the next edit is compared with it.
        baseline = target
        normalizeSelectionAfterDocumentChange()
        resetInspectorCache()
        markDirtyImmediate()
        return true
    }

    private fun capture(): Snapshot = Snapshot(StateTreeAuthoringCodec.encode(document()), captureSideState())
}

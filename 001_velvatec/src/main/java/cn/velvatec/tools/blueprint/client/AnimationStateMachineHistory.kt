/*
 * Keeps undo and redo history for a JSON state machine as serialized snapshots, with the editor
 * view keys stripped so that panning or zooming alone never counts as an edit. Callers call
 * recordEdit after each change, or wrap a multi-step change in beginBatch and endBatch so it
 * becomes one undo entry, and call reset to start again from a given state. undo and redo close
 * any open batch first, then move snapshots between the two stacks and restore them through
 * setMachine, carrying over the current view values so the viewport stays where it is. While a
 * restore runs its callbacks, applyingHistory stops any recording.
 */
package cn.velvatec.tools.blueprint.client

import com.google.gson.JsonObject
import com.google.gson.JsonParser

class AnimationStateMachineHistory(
    private val machine: () -> JsonObject,
    private val setMachine: (JsonObject) -> Unit,
    private val afterRestore: () -> Unit,
    private val markDirtyAfterRestore: () -> Unit,
    private val setStatus: (String) -> Unit,
    private val historyLimit: Int = 50
) {
    /**
     * Snapshots compare by their JSON text, so every equality check on the stacks is a string
     * comparison.
     */
    private data class Snapshot(val json: String)

    /**
     * Both stacks keep their newest entry at the front.
     */
    private val undoStack = ArrayDeque<Snapshot>()
    private val redoStack = ArrayDeque<Snapshot>()
    /**
     * The baseline is taken at construction, so machine() must already return the state machine
     * when this object is created.
     */
    private var lastSnapshot = encodeSnapshot()
    /**
     * While this is set, recordEdit does nothing and endBatch compares against it.
     */
    private var batchStart: Snapshot? = null
    private var applyingHistory = false

    fun recordEdit() {
        if (applyingHistory) return
        val current = encodeSnapshot()
        // Example: baseline A, edit to B: A is pushed and B becomes the baseline; inside a batch
        // nothing is pushed until endBatch.
        if (batchStart == null && current != lastSnapshot) {
            pushUndo(lastSnapshot)
            redoStack.clear()
            lastSnapshot = current
        }
    }

    /** Drops all history and takes [current] as the baseline for the next edit. */
    fun reset(current: JsonObject) {
        undoStack.clear()
        redoStack.clear()
        batchStart = null
        lastSnapshot = encodeSnapshot(current)
    }

    fun beginBatch() {
        if (!applyingHistory && batchStart == null) batchStart = lastSnapshot
    }

    fun endBatch() {
        val start = batchStart ?: return
        batchStart = null
        if (applyingHistory) return
        val current = encodeSnapshot()
        if (current == start) return
        pushUndo(start)
        redoStack.clear()
        lastSnapshot = current
    }

    fun undo() {
        endBatch()
        val current = encodeSnapshot()
        // Drops entries equal to the current state, so an undo always makes a visible change.
        while (undoStack.isNotEmpty() && undoStack.first() == current) undoStack.removeFirst()
        if (undoStack.isEmpty()) {
            setStatus(stateMachineHistoryText("nothing_to_undo"))
            return
        }
        redoStack.addFirst(current)
        applySnapshot(undoStack.removeFirst())
        setStatus(stateMachineHistoryText("undone"))
    }

    fun redo() {
        endBatch()
        val current = encodeSnapshot()
        while (redoStack.isNotEmpty() && redoStack.first() == current) redoStack.removeFirst()
        if (redoStack.isEmpty()) {
            setStatus(stateMachineHistoryText("nothing_to_redo"))
            return
        }
        pushUndo(current)
        applySnapshot(redoStack.removeFirst())
        setStatus(stateMachineHistoryText("redone"))
    }

    private fun pushUndo(snapshot: Snapshot) {
        // Blank snapshots are skipped, and so is a snapshot equal to the top entry, which avoids
        // adjacent duplicates.
        if (snapshot.json.isBlank()) return
        if (undoStack.firstOrNull() == snapshot) return
        undoStack.addFirst(snapshot)
        // With the default limit of 50, the 51st push drops the oldest entry.
        while (undoStack.size > historyLimit) undoStack.removeLast()
    }

    private fun applySnapshot(snapshot: Snapshot) {
        applyingHistory = true
        try {
            val currentEditor = machine().get("editor")?.takeIf { it.isJsonObject }?.asJsonObject
            val restored = JsonParser.parseString(snapshot.json).asJsonObject
            val restoredEditor = restored.get("editor")?.takeIf { it.isJsonObject }?.asJsonObject
                ?: JsonObject().also { restored.add("editor", it) }
            // Copies the live view values into the restored editor object, creating that object if
            // it is missing.
            VIEW_KEYS.forEach { key -> currentEditor?.get(key)?.let { restoredEditor.add(key, it.deepCopy()) } }
            setMachine(restored)
            batchStart = null
            afterRestore()
            // Taken after afterRestore, so any changes that callback makes become part of the
            // baseline rather than a new edit.
            lastSnapshot = encodeSnapshot()
            markDirtyAfterRestore()
        } finally {
            // Cleared in finally so that a parse failure cannot leave recording switched off.
            applyingHistory = false
        }
    }

    private fun encodeSnapshot(source: JsonObject = machine()): Snapshot {
        // The deep copy keeps key removal from touching the live machine.
        val copy = source.deepCopy()
        copy.get("editor")?.takeIf { it.isJsonObject }?.asJsonObject?.let { editor ->
            VIEW_KEYS.forEach { key -> editor.remove(key) }
        }
        return Snapshot(copy.toString())
    }

    private companion object {
        val VIEW_KEYS = listOf("offset_x", "offset_y", "zoom")
    }
}

package cn.velvatec.tools.storage.state_tree

/**
 * The save cycle of one state tree editor: tracks unsaved changes, sends one save request at a
 * time and matches the server's result to it, and carries out a leave (of type [N]) once the save
 * it waits for has succeeded.
 */
class StateTreeSaveSession<N : Any>(
    private val currentTreeId: () -> String,
    private val savedTreeId: () -> String,
    private val buildDocumentJson: (String) -> String,
    private val flushBeforeSave: () -> Unit,
    private val sendSave: (requestId: Long, originalTreeId: String, activeTreeId: String, documentJson: String, reloadRunning: Boolean) -> Unit,
    private val showStatus: (message: String, success: Boolean) -> Unit,
    private val navigate: (N) -> Unit,
) {
    /** True while changes exist that no successful save has covered. */
    var dirty: Boolean = false
        private set

    /**
     * Counts changes. Comparing it with inFlightRevision tells whether edits arrived during a
     * save.
     */
    private var revision = 0L
    /**
     * Ids start at 1 and only grow, so no id is reused within one session.
     */
    private var nextRequestId = 1L
    private var inFlightRequestId: Long? = null
    private var inFlightRevision = 0L
    private var inFlightTreeId = ""
    private var saveQueued = false
    /**
     * A leave that waits for the in-flight or queued save to succeed.
     */
    private var pendingNavigation: N? = null

    /** Marks a change whose save waits for the next save point (the end of a drag, a leave). */
    fun markDirtyDelayed() {
        // Only marks the change. Nothing is sent until a save point calls send.
        touch()
    }

    /** Marks a change during a drag; saved when the drag ends. */
    fun markDirtyDuringDrag() {
        touch()
    }

    /** Marks a change and saves it at once. */
    fun markDirtyImmediate() {
        touch()
        send(true)
    }

    /** Saves the changes made during a drag, if any. */
    fun saveAfterDrag() {
        // A drag that changed nothing sends no request.
        if (dirty) send(true)
    }

    fun requestSave(statusMessage: String, reloadRunning: Boolean) {
        showStatus(statusMessage, true)
        send(reloadRunning)
    }

    /** Saves, then navigates once that save has succeeded. */
    fun saveAndLeave(navigation: N, statusMessage: String) {
        pendingNavigation = navigation
        // Saves before a leave always pass reloadRunning = true.
        requestSave(statusMessage, true)
    }

    /** Leaves without saving; a save already in flight is let finish first. */
    fun leaveWithoutAutoSave(navigation: N) {
        // The navigation is held until that save's result arrives, and finishSaveResult performs
        // it on success.
        if (inFlightRequestId != null) {
            pendingNavigation = navigation
            return
        }
        pendingNavigation = null
        navigate(navigation)
    }

    /** The document now equals the one the server holds. */
    fun markSavedFromServerDocument() {
        // An in-flight request is kept, and its result is still matched.
        dirty = false
        saveQueued = false
    }

    /**
     * Handles the server's result of a save. Returns false for a result of no request of this
     * session (stale or foreign), which changes nothing.
     */
    fun finishSaveResult(
        requestId: Long,
        ok: Boolean,
        applyServerDocument: () -> Unit,
        onResult: () -> Unit,
        onFailure: () -> Unit,
        onSaved: (sentTreeId: String) -> Unit,
    ): Boolean {
        // Ids that are old, foreign or already handled leave every field untouched.
        if (requestId != inFlightRequestId) return false
        inFlightRequestId = null
        if (ok) {
            applyServerDocument()
            onSaved(inFlightTreeId)
            // Changes made while the request was in flight stay unsaved.
            dirty = revision != inFlightRevision
            onResult()
            val navigation = pendingNavigation
            // A queued save comes before the leave. The navigation stays pending until that save
            // succeeds too.
            if (saveQueued) {
                saveQueued = false
                send(true)
            } else if (navigation != null) {
                pendingNavigation = null
                navigate(navigation)
            }
        } else {
            // A failure drops both the queued save and the leave, so the user has to leave again.
            dirty = true
            saveQueued = false
            pendingNavigation = null
            onResult()
            onFailure()
        }
        return true
    }

    private fun touch() {
        revision++
        dirty = true
    }

    private fun send(reloadRunning: Boolean) {
        // Only one request is in flight at a time. Later saves collapse into a single queued one.
        if (inFlightRequestId != null) {
            saveQueued = true
            return
        }
        // Pending edits are flushed first so that the ids and the document include them.
        flushBeforeSave()
        val activeTreeId = currentTreeId()
        // A tree never saved has a blank saved id, and the active id stands in as the original.
        val originalTreeId = savedTreeId().ifBlank { activeTreeId }
        val documentJson = buildDocumentJson(activeTreeId)
        val requestId = nextRequestId++
        inFlightRequestId = requestId
        inFlightRevision = revision
        inFlightTreeId = activeTreeId
        sendSave(requestId, originalTreeId, activeTreeId, documentJson, reloadRunning)
    }
}

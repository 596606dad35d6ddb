/*
 * Keeps bounded undo and redo stacks of profile-and-selection snapshots. Callers record each edit,
 * and undo or redo take the current state and return the state to restore.
 */
package cn.velvatec.attributes

class AttributeEditHistory {
    data class State(val profile: AttributeProfile, val selectedId: String?)

    private val past = ArrayDeque<State>()
    private val future = ArrayDeque<State>()

    fun record(before: State, after: State) {
        if (before.profile == after.profile) return
        past.addLast(before)
        /**
         * Beyond 100 entries the oldest is dropped, and any new edit clears redo.
         */
        if (past.size > 100) past.removeFirst()
        future.clear()
    }

    fun undo(current: State, persist: (State) -> Unit = {}): State? {
        val previous = past.lastOrNull() ?: return null
        // persist runs before the stacks change, so if it throws, the history stays intact.
        persist(previous); past.removeLast(); future.addLast(current)
        return previous
    }

    fun redo(current: State, persist: (State) -> Unit = {}): State? {
        val next = future.lastOrNull() ?: return null
        persist(next); future.removeLast(); past.addLast(current)
        return next
    }
}

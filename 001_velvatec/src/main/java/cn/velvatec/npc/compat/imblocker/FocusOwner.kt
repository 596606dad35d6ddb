/*
 * Tracks one focused element by identity, reporting true on every focus and false only when that
 * owner blurs or on clear.
 */
package cn.velvatec.npc.compat.imblocker

class FocusOwner<T : Any>(
    private val setPreferredState: (Boolean) -> Unit
) {
    private var owner: T? = null

    fun focus(candidate: T) {
        owner = candidate
        setPreferredState(true)
    }

    fun blur(candidate: T) {
        if (owner !== candidate) return
        owner = null
        setPreferredState(false)
    }

    fun clear() {
        owner = null
        setPreferredState(false)
    }
}

/*
 * Tracks which candidate holds focus and reports true or false through the callback; blur is
 * ignored unless that same instance asks.
 */
package cn.velvatec.ui.compat.imblocker

class FocusOwner<T>(
    private val setPreferredState: (Boolean) -> Unit,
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

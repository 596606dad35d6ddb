package cn.velvatec.tools.blueprint.client.state_tree.support

/**
 * Tells a double click from two single clicks: a click counts as double when it hits the same
 * target as the previous click within [windowMillis].
 */
class StateTreeEditorDoubleClickTracker(private val windowMillis: Long = 300L) {
    /**
     * Null before the first click and after each completed double click.
     */
    private var lastTarget: String? = null
    private var lastClickAt = 0L

    /** Records a click on [target] and tells whether it completes a double click. */
    fun isDoubleClick(target: String): Boolean {
        val now = System.currentTimeMillis()
        // The window is inclusive: with the default, clicks exactly 300 ms apart still count.
        val double = target == lastTarget && now - lastClickAt <= windowMillis
        // A completed double click is forgotten, so a third click starts over.
        lastTarget = if (double) null else target
        lastClickAt = now
        return double
    }
}

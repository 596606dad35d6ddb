package cn.velvatec.action.notifications.runtime

/**
 * Lets a window's notify graph ask for its window to be closed early; the playback reads the
 * request after the graph has run.
 */
class ActionNotifyGraphControl {
    /**
     * Volatile so a close requested on another thread is seen by the playback.
     */
    @Volatile
    var closeRequested: Boolean = false
        /**
         * Only requestClose sets it, and nothing here clears it.
         */
        private set

    fun requestClose() {
        closeRequested = true
    }
}

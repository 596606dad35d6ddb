package cn.velvatec.ui.animation_editor

/**
 * Preview settings that last for the game session rather than for one document: whether the
 * preview shows notifies. Off until a document turns it on.
 */
object AnimationEditorPreviewSessionPreferences {
    /**
     * Held in the object, so every editor screen reads and writes the same value. It is not stored
     * with a document.
     */
    var notifiesVisible: Boolean = false

    fun areNotifiesVisible(): Boolean = notifiesVisible

    /**
     * The JVM name keeps this function from clashing with the property's generated
     * setNotifiesVisible setter.
     */
    @JvmName("updateNotifiesVisible")
    fun setNotifiesVisible(visible: Boolean) {
        notifiesVisible = visible
    }
}

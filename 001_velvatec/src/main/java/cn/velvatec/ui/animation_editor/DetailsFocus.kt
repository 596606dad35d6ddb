package cn.velvatec.ui.animation_editor

/**
 * What the details inspector shows: the timeline selection, the open asset, or the notification
 * library entry.
 */
enum class DetailsFocus {
    /**
     * Declaration order fixes ordinals; inserting an entry shifts those after it.
     */
    SELECTION,
    ASSET,
    NOTIFICATION_LIBRARY,
}

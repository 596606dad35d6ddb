/*
 * Describes one notification library entry as the editor sees it, with an editable flag.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.notifications.asset.NotificationLibraryAuthoringPolicy
import cn.velvatec.action.notifications.asset.NotificationLibrarySource

/**
 * One selectable timeline item from the shared Action Entry library.
 */
internal data class AnimationEditorNotificationItem(
    val id: String,
    val localId: String,
    val displayName: String,
    val source: NotificationLibrarySource,
    val type: AnimationEditorNotificationType,
    val typeId: String,
) {
    /**
     * Recomputed on every read by mapping type to a library kind and asking the authoring policy
     * about it together with source.
     */
    val editable: Boolean
        get() = NotificationLibraryAuthoringPolicy.canEdit(source, libraryKind(type))
}

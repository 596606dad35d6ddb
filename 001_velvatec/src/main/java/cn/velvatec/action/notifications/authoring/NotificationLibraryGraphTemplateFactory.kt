/*
 * Builds an action entry graph template for a notification library entry by delegating to
 * ActionEntryGraphTemplateFactory.create, then tagging it with the notification id and lifecycle
 * version through the trailing block.
 */
package cn.velvatec.action.notifications.authoring

import cn.velvatec.action.authoring.ActionEntryGraphTemplateFactory
import cn.velvatec.action.notifications.registry.ActionEntryKind

object NotificationLibraryGraphTemplateFactory {
    const val LIFECYCLE_VERSION = 1

    fun create(
        notificationId: String,
        displayName: String,
        kind: ActionEntryKind = ActionEntryKind.WINDOW,
        windowTypeId: String? = null
    ): String = ActionEntryGraphTemplateFactory.create(
        displayName,
        kind,
        flowGraphNodeType = when {
            // Only a WINDOW kind with window type "dbe:defense_window" gets a flow graph node
            // type; every other case, including a null windowTypeId, passes null.
            kind == ActionEntryKind.WINDOW && windowTypeId == "dbe:defense_window" -> "dbe_npc:defense_hitbox_check"
            else -> null
        }
    ) {
        addProperty("notification_library_id", notificationId)
        addProperty("notification_library_lifecycle_version", LIFECYCLE_VERSION)
    }
}
